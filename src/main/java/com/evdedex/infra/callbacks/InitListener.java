/*
 * Success and failure go to different objects: onInitialized is called on the listener itself,
 * while failures go through the returned InitCallback.
 */
package com.evdedex.infra.callbacks;

/**
 * The outcome of the SDK's initialization: getInitCallback() gives the callback that hears a
 * failure, onInitialized() is called on success.
 */
public interface InitListener {
    InitCallback getInitCallback();

    void onInitialized();
}
