/*
 * onInitFailed carries the exception that stopped initialization.
 */
package com.evdedex.infra.callbacks;

/**
 * Hears whether the SDK's initialization succeeded.
 */
public interface InitCallback {
    void onInitSucceed();

    void onInitFailed(Exception error);
}
