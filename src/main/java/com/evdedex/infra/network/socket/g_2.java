package com.evdedex.infra.network.socket;

import com.evdedex.infra.network.socket.ResponseHandler;

/**
 * Gives the handler for a message that answers no request, by its type; null for a type it
 * does not know.
 */
public abstract class g_2 {
    protected abstract ResponseHandler a(String messageType);

    ResponseHandler handlerFor(String messageType) {
        return a(messageType);
    }
}
