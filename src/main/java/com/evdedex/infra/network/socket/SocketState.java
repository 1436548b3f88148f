/*
 * INIT is also what getState gives for a URL that was never used.
 */
package com.evdedex.infra.network.socket;

/**
 * The states of a messaging socket.
 */
public enum SocketState {
    INIT,
    CONNECTING,
    OPEN,
    CLOSING,
    CLOSED,
    ERROR
}
