package com.evdedex.infra.network.socket;

/**
 * The outcome of one socket request: its parsed response, or b() when it failed, was lost with
 * the socket or got no reply in time.
 */
public interface k_2<T> {
    void a(T response);

    void b();
}
