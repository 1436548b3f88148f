package com.evdedex.infra;

/**
 * Hears the outcome of the request the SDK is initialized with (InitRequest).
 */
public interface InitRequestCallback {
}
