package stubserver;

/** Stand-in backend routes: play-along game: poll state, votes, scores, leaderboard, alerts, blings, adsync API. */
final class GameApi {
    private GameApi() {
    }

    static void register(StubServer server) {
    }
}
