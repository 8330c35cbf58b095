package stubserver;

/** Registers the API routes of each area of the stand-in backend. */
final class Areas {
    private Areas() {
    }

    static void register(StubServer server) {
    }
}
