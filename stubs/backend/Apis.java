/*
 * Parts are asked in registration order, and EngagementApi's lookup needs CsdsApi to be registered
 * first.
 */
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
        server.register(new ConfigApi(server.getHost()));
        server.register(new PusherApi(idp));
        server.register(new EventsApi(idp));
        server.register(new LoggosApi());
        FilesApi files = new FilesApi();
        FormsApi forms = new FormsApi(server.getHost());
        server.register(files);
        server.register(forms);
        MessagingApi messaging = new MessagingApi(idp, files, forms);
        server.register(messaging);
        server.register(new ConsoleApi(messaging));
        server.register(new EngagementApi(server.api(CsdsApi.class)));
        server.register(new HistoryApi(idp, messaging));
        server.register(new PagesApi(server.getHost()));
    }
}
