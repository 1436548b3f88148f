package com.evdedex.infra.network.socket;

/**
 * Socket listeners.
 */
public final class s {
    private s() {
    }

    /**
     * Hears each change of a socket's state.
     */
    public interface a {
        void b(o state);
    }
}
