/*
 * SocketManager calls one of these per request, from a socket thread, the timer thread or the
 * caller's thread.
 */
package com.evdedex.infra.network.socket;

/**
 * The outcome of one socket request: its parsed response, or onFailure() when it failed, was lost
 * with the socket or got no reply in time.
 */
public interface SocketRequestCallback<T> {
    void onResponse(T response);

    void onFailure();
}
