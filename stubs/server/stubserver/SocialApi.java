package stubserver;

/** Stand-in backend routes: Twitter proxy timelines, Instagram feeds, and the Twitter and Facebook sign-in stand-ins. */
final class SocialApi {
    private SocialApi() {
    }

    static void register(StubServer server) {
    }
}
