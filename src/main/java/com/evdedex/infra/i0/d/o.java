package com.evdedex.infra.i0.d;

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
