/*
 * Base of socket requests: each instance takes the next id from a process-wide counter, keeps its
 * socket URL and an optional callback, and leaves the message text, log name and answer handler to
 * subclasses. The final toMessage and createResponseHandler are fixed entry points over getBody
 * and getResponseHandler. The self-typed parameter Req lets a handler be typed to the concrete
 * request.
 */
package app.api.request;

import com.evdedex.infra.network.socket.SocketRequestCallback;
import com.evdedex.infra.network.socket.ResponseHandler;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A request sent over the messaging socket of its URL. Each request has its own id, which the
 * answer carries back.
 */
public abstract class BaseRequest<R, Req extends BaseRequest<R, Req>> {
    /**
     * Shared by all subclasses; incrementAndGet keeps ids unique across threads, starting at 1.
     */
    private static final AtomicLong lastRequestId = new AtomicLong();

    private final String socketUrl;
    /**
     * Taken once per instance as a field initializer, so it is set before the subclass constructor
     * body runs.
     */
    private final long requestId = lastRequestId.incrementAndGet();
    private SocketRequestCallback<R> callback;

    protected BaseRequest(String socketUrl) {
        this.socketUrl = socketUrl;
    }

    /** The request's name, for logs. */
    protected abstract String getName();

    /** The whole message sent, with this request's id. */
    protected abstract String getBody();

    /** The handler of the answer; null when the answer needs none. */
    protected ResponseHandler<R, Req> getResponseHandler() {
        return null;
    }

    public final long getRequestId() {
        return requestId;
    }

    public final String getSocketUrl() {
        return socketUrl;
    }

    /**
     * May be left unset, in which case getCallback gives null.
     */
    public void setCallback(SocketRequestCallback<R> callback) {
        this.callback = callback;
    }

    public final SocketRequestCallback<R> getCallback() {
        return callback;
    }

    /** How long the answer may take, in ms. */
    public int getTimeout() {
        // 30000 ms, that is 30 s; subclasses may override it.
        return 30000;
    }

    public final String toMessage() {
        return getBody();
    }

    public final ResponseHandler<R, Req> createResponseHandler() {
        return getResponseHandler();
    }

    @Override
    public String toString() {
        // For example, a request named X with id 7 prints as X#7.
        return getName() + "#" + requestId;
    }
}
