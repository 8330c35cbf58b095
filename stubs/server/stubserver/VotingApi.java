package stubserver;

/** Stand-in backend routes: voting engine (device state, registration, votes, reports) and contestants. */
final class VotingApi {
    private VotingApi() {
    }

    static void register(StubServer server) {
    }
}
