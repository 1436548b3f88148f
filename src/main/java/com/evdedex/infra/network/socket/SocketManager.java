/*
 * Keeps one OkHttp WebSocket per URL, each with a Connection that is both its listener and its
 * state: the SocketState, the state listeners, and the requests awaiting answers, keyed by request
 * id. connect must open a socket before send works. send records the request as pending, writes
 * it, and schedules a timeout on a single daemon timer thread. Only the first of answer, timeout
 * or socket end to remove a request's entry completes it. A socket's end fails every request still
 * pending.
 */
package com.evdedex.infra.network.socket;

import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.message.SocketConnectionParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.api.request.BaseRequest;
import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The messaging sockets, one per URL. A request goes out as JSON with its id; the answer that
 * carries that id ("reqId") goes to the request's response handler and callback. A message that
 * answers no request goes, by its "type", to the handler the general handler gives. A request
 * whose answer does not come in time, or whose socket closes first, fails.
 */
public final class SocketManager {
    private static final String TAG = "SocketManager";
    private static final SocketManager instance = new SocketManager();

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Connections are created on first use of a URL and never removed here, so state and listeners
     * survive closes and reopens.
     */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    /**
     * A daemon thread does not keep the process alive for pending timeouts; this one thread runs
     * every timeout in order.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SocketRequestTimer");
        thread.setDaemon(true);
        return thread;
    });
    private volatile GeneralMessageHandler generalHandler;

    private SocketManager() {
    }

    public static SocketManager getInstance() {
        return instance;
    }

    /** Sets the handler factory for messages that answer no request. */
    public void setGeneralHandler(GeneralMessageHandler handler) {
        generalHandler = handler;
    }

    /** Opens the socket of params' URL unless it is open or opening. */
    public void connect(SocketConnectionParams params) {
        Connection connection = connection(params.getUrl());
        // The lock makes the state check and the move to CONNECTING one step, so two concurrent
        // connects open only one socket.
        synchronized (connection) {
            if (connection.state == SocketState.OPEN || connection.state == SocketState.CONNECTING) {
                return;
            }
            // Listeners hear CONNECTING before the socket exists; a connection in INIT, CLOSED,
            // ERROR or CLOSING may connect again.
            connection.setState(SocketState.CONNECTING);
            Request.Builder request = new Request.Builder().url(params.getUrl());
            for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            OkHttpClient.Builder builder = client.newBuilder().connectTimeout(params.getTimeout(), TimeUnit.MILLISECONDS);
            if (params.getCertificates() != null && !params.getCertificates().isEmpty()) {
                // OkHttp's HttpUrl parses only http and https, so ws becomes http and wss becomes
                // https just to extract the host for the pinner.
                String host = HttpUrl.get(params.getUrl().replaceFirst("^ws", "http")).host();
                builder.certificatePinner(new CertificatePinner.Builder()
                        .add(host, params.getCertificates().toArray(new String[0])).build());
            }
            // The Connection itself is the listener, so each callback compares the socket it gets
            // with this field to ignore sockets that were replaced.
            connection.socket = builder.build().newWebSocket(request.build(), connection);
        }
    }

    /** Closes the socket of the URL; its listeners hear the end (CLOSED or ERROR), not CLOSING. */
    public void close(String url) {
        Connection connection = connections.get(url);
        if (connection == null || connection.socket == null) {
            return;
        }
        // While the close handshake runs, CLOSING makes send refuse new requests; code 1000 is a
        // normal closure.
        connection.state = SocketState.CLOSING;
        connection.socket.close(1000, "closed by the client");
    }

    public SocketState getState(String url) {
        Connection connection = connections.get(url);
        return connection == null ? SocketState.INIT : connection.state;
    }

    public void addStateListener(String url, SocketStateListener listener) {
        // Creates the connection if needed, so listeners can be added before connect.
        connection(url).listeners.add(listener);
    }

    public void removeStateListener(String url, SocketStateListener listener) {
        connection(url).listeners.remove(listener);
    }

    /** Sends the request on the socket of its URL. */
    public void send(BaseRequest<?, ?> request) {
        // A request with no socket URL (the brand not connected yet) is one for a socket that is not open.
        Connection connection = request.getSocketUrl() != null ? connections.get(request.getSocketUrl()) : null;
        // The handler is created even for a request that will not be sent, so fail can call its
        // socketClosed.
        ResponseHandler<?, ?> handler = request.createResponseHandler();
        WebSocket socket = connection != null ? connection.socket : null;
        // Only an OPEN connection with a live socket sends; any other case fails the request at
        // once, on the caller's thread.
        if (socket == null || connection.state != SocketState.OPEN) {
            Logger.INSTANCE.warn(TAG, "Socket not open, request " + request.getRequestId() + " not sent");
            fail(new Pending(request, handler));
            return;
        }
        // The request is registered before it is sent, so an answer that arrives quickly still
        // finds its entry.
        connection.pending.put(request.getRequestId(), new Pending(request, handler));
        socket.send(request.toMessage());
        // With a 10000 ms timeout, for example, an answer arriving after 10 s finds no entry and
        // is logged as unknown. Unlike fail, a timeout tells only the callback, not the handler.
        timer.schedule(() -> {
            Pending lost = connection.pending.remove(request.getRequestId());
            if (lost != null) {
                Logger.INSTANCE.warn(TAG, "No answer to request " + request.getRequestId() + " (" + request.getSocketUrl() + ")");
                if (lost.request.getCallback() != null) {
                    lost.request.getCallback().onFailure();
                }
            }
        }, request.getTimeout(), TimeUnit.MILLISECONDS);
    }

    private Connection connection(String url) {
        return connections.computeIfAbsent(url, Connection::new);
    }

    private static void fail(Pending pending) {
        // Either the handler or the callback may be null; each one present hears of the failure.
        if (pending.handler != null) {
            pending.handler.socketClosed();
        }
        if (pending.request.getCallback() != null) {
            pending.request.getCallback().onFailure();
        }
    }

    private static final class Pending {
        final BaseRequest<?, ?> request;
        final ResponseHandler<?, ?> handler;

        Pending(BaseRequest<?, ?> request, ResponseHandler<?, ?> handler) {
            this.request = request;
            this.handler = handler;
        }
    }

    private final class Connection extends WebSocketListener {
        final String url;
        final Set<SocketStateListener> listeners = new CopyOnWriteArraySet<>();
        /**
         * Maps request id to pending request; removing an entry is the atomic claim that decides
         * which path completes the request.
         */
        final Map<Long, Pending> pending = new ConcurrentHashMap<>();
        volatile SocketState state = SocketState.INIT;
        volatile WebSocket socket;

        Connection(String url) {
            this.url = url;
        }

        void setState(SocketState newState) {
            state = newState;
            Logger.INSTANCE.debug(TAG, "socket " + url + " is " + newState);
            // Listeners run synchronously on the thread that changed the state: the caller's for
            // CONNECTING, OkHttp's for the rest.
            for (SocketStateListener listener : listeners) {
                listener.onStateChanged(newState);
            }
        }

        /** The socket ended; it reports that once (a failure after its close is not told). */
        private void ended(WebSocket webSocket, SocketState endState) {
            // The comparison also drops callbacks from a socket that a later connect replaced.
            if (webSocket != socket) {
                return;
            }
            // The socket is cleared before listeners run, so a listener that calls send sees no
            // socket and one that calls connect may open a new one.
            socket = null;
            setState(endState);
            // Each entry is claimed by remove, so one that a late answer or a timeout took
            // meanwhile is not failed twice.
            for (Long id : pending.keySet()) {
                Pending lost = pending.remove(id);
                if (lost != null) {
                    fail(lost);
                }
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            if (webSocket == socket) {
                setState(SocketState.OPEN);
            }
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject json = new JSONObject(text);
                if (json.has("reqId")) {
                    // Because the entry is removed first, a duplicate answer with the same reqId
                    // is logged as unknown and ignored.
                    Pending answered = pending.remove(json.getLong("reqId"));
                    if (answered == null) {
                        Logger.INSTANCE.debug(TAG, "Answer to an unknown request: " + json.optLong("reqId"));
                        return;
                    }
                    Object response = answered.handler != null ? answered.handler.process(json) : null;
                    SocketRequestCallback callback = answered.request.getCallback();
                    if (callback != null) {
                        // A missing code counts as 200, so any code up to 201 succeeds and, for
                        // example, a 400 fails.
                        if (json.optInt("code", 200) <= 201) {
                            callback.onResponse(response);
                        } else {
                            callback.onFailure();
                        }
                    }
                    return;
                }
                String type = json.optString("type");
                GeneralMessageHandler general = generalHandler;
                ResponseHandler handler = general != null ? general.handlerFor(type) : null;
                if (handler != null) {
                    handler.process(json);
                } else {
                    Logger.INSTANCE.warn(TAG, "No handler for message type " + type);
                }
            } catch (JSONException | RuntimeException e) {
                Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000003, "Failed to handle socket message", e);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answering the server's close with a normal close completes the handshake, after
            // which onClosed reports CLOSED.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            ended(webSocket, SocketState.CLOSED);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Logger.INSTANCE.warn(TAG, "socket " + url + " failed", t);
            // A failure ends the socket without onClosed, so ERROR becomes the final state and the
            // pending requests fail.
            ended(webSocket, SocketState.ERROR);
        }
    }
}
