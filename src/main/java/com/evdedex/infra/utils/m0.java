package com.evdedex.infra.utils;

import java.util.UUID;

/**
 * Event ids.
 */
public final class m0 {
    private m0() {
    }

    /** A new unique event id. */
    public static String a() {
        return UUID.randomUUID().toString();
    }
}
