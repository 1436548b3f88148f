package backend;

/**
 * The parts of the backend stand-in, in the order they are asked.
 */
final class Apis {
    private Apis() {
    }

    static void registerAll(BackendServer server) {
        IdpApi idp = new IdpApi();
        server.register(new CsdsApi(server.getHost()));
        server.register(idp);
        server.register(new ConfigApi());
        server.register(new PusherApi(idp));
        server.register(new EventsApi(idp));
        server.register(new LoggosApi());
        MessagingApi messaging = new MessagingApi(idp);
        server.register(messaging);
        server.register(new ConsoleApi(messaging));
        server.register(new EngagementApi(server.api(CsdsApi.class)));
        server.register(new HistoryApi(idp, messaging));
        server.register(new PagesApi(server.getHost()));
    }
}
