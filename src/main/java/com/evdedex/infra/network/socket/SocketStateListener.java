/*
 * Registered per URL with SocketManager, and called on whichever thread changed the state.
 */
package com.evdedex.infra.network.socket;

/**
 * Hears each change of a socket's state.
 */
public interface SocketStateListener {
    void onStateChanged(SocketState state);
}
