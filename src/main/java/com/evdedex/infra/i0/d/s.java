package com.evdedex.infra.i0.d;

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
