package com.evdedex.infra;

/**
 * Hears the outcome of the request the SDK is initialized with (k0.d.a).
 */
public interface j_2 {
}
