package com.evdedex.infra.callbacks;

import com.evdedex.infra.callbacks.InitCallback;

/**
 * The outcome of the SDK's initialization: a() gives the callback that hears a failure, b() is
 * called on success.
 */
public interface c {
    InitCallback a();

    void b();
}
