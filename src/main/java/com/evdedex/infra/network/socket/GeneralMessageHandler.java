/*
 * SocketManager asks it for the handler of any socket message that has no reqId, keyed by the
 * message's type field.
 */
package com.evdedex.infra.network.socket;

/**
 * Gives the handler for a message that answers no request, by its type; null for a type it
 * does not know.
 */
public abstract class GeneralMessageHandler {
    protected abstract ResponseHandler handlerFor(String messageType);
}
