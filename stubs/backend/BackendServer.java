/*
 * Stand-in for the chat SDK's backend: one HTTPS server on 127.0.0.1 that answers the calls the
 * SDK makes (service discovery, login, configuration, push, logs, events, monitoring, the
 * messaging websocket, files, forms, history, link pages and the agent's console) and keeps their
 * state. Its certificate is made by keytool during the build (build/backend-certificate.sh); the
 * runs trust it through javax.net.ssl.trustStore.
 */
package backend;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class BackendServer extends Dispatcher {

    /** One part of the backend: answers the requests it knows, null for the others. */
    public interface Api {
        MockResponse handle(RecordedRequest request, String path) throws Exception;
    }

    private static BackendServer shared;

    private final MockWebServer server = new MockWebServer();
    private final List<Api> apis = new ArrayList<>();
    private final String host;

    private BackendServer(int port) {
        host = "127.0.0.1:" + port;
    }

    /** host:port that clients use, and that service discovery hands out for every service. */
    public String getHost() {
        return host;
    }

    public void register(Api api) {
        apis.add(api);
    }

    @SuppressWarnings("unchecked")
    public <T extends Api> T api(Class<T> type) {
        for (Api api : apis) {
            if (type.isInstance(api)) {
                return (T) api;
            }
        }
        throw new IllegalArgumentException(type.getName());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl() != null ? request.getRequestUrl().encodedPath() : request.getPath();
        try {
            for (Api api : apis) {
                MockResponse response = api.handle(request, path);
                if (response != null) {
                    return response;
                }
            }
            return json(404, "{\"error\":\"no such endpoint: " + path + "\"}");
        } catch (Exception e) {
            return json(500, "{\"error\":\"" + e + "\"}");
        }
    }

    public static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    /** The server of this process, started on first use on the port of the setting backend.port. */
    public static synchronized BackendServer shared() throws IOException {
        if (shared == null) {
            int port = Integer.parseInt(System.getProperty("backend.port", "48443"));
            BackendServer backend = new BackendServer(port);
            backend.start(port);
            shared = backend;
        }
        return shared;
    }

    private void start(int port) throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend/server.p12"))) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            server.useHttps(tls.getSocketFactory(), false);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        Apis.registerAll(this);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public static void main(String[] args) throws Exception {
        System.out.println("backend listening on https://" + shared().getHost());
        Thread.currentThread().join();
    }
}
