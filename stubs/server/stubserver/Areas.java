package stubserver;

/** Registers the API routes of each area of the stand-in backend. */
final class Areas {
    private Areas() {
    }

    static void register(StubServer server) {
        OAuthApi.register(server);
        CmsApi.register(server);
        GameApi.register(server);
        SocialApi.register(server);
        VotingApi.register(server);
        MiscApi.register(server);
    }
}
