/*
 * Base of a socket message handler. process parses a JSON message into R and passes it to
 * handleResponse. It returns R so SocketManager can give it to the request's callback.
 * socketClosed lets a handler react when its request fails without an answer.
 */
package com.evdedex.infra.network.socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles one kind of message that comes over the messaging socket: the answer to a request, or
 * a notification the server sends on its own.
 */
public abstract class ResponseHandler<R, Req> {

    /** The message type this handler expects, or null for any. */
    public abstract String getResponseType();

    protected abstract R parseResponse(JSONObject json) throws JSONException;

    /** Returns whether the response was handled. */
    protected abstract boolean handleResponse(R response);

    /** The socket closed before the answer came. */
    protected void onSocketClosed() {
    }

    /** Parses and handles one message, returning what it parsed to. */
    public final R process(JSONObject json) throws JSONException {
        R response = parseResponse(json);
        // The boolean that handleResponse returns is not used here; the parsed value is returned
        // either way.
        handleResponse(response);
        return response;
    }

    public final void socketClosed() {
        onSocketClosed();
    }
}
