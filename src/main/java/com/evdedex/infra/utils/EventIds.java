/*
 * Creates event ids from random version 4 UUIDs, as 36-character strings with hyphens.
 */
package com.evdedex.infra.utils;

import java.util.UUID;

/**
 * Event ids.
 */
public final class EventIds {
    private EventIds() {
    }

    /** A new unique event id. */
    public static String newEventId() {
        return UUID.randomUUID().toString();
    }
}
