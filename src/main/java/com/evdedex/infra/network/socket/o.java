package com.evdedex.infra.network.socket;

/**
 * The states of a messaging socket.
 */
public enum o {
    INIT,
    CONNECTING,
    OPEN,
    CLOSING,
    CLOSED,
    ERROR
}
