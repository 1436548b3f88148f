package backend;

/**
 * The parts of the backend stand-in, in the order they are asked.
 */
final class Apis {
    private Apis() {
    }

    static void registerAll(BackendServer server) {
        server.register(new CsdsApi(server.getHost()));
        server.register(new LoggosApi());
    }
}
