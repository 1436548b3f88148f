/*
 * Three event kinds, each mapped to the lowercase string that logEvent writes as eventType.
 */
package com.evdedex.infra.events;

/**
 * Event manager events
 */
public enum EventType {
    DELIVERY("delivery"),
    READ("read"),
    CONVERSATION("conversation");

    private final String value;

    public final String getValue() {
        return this.value;
    }

    private EventType(String value) {
        this.value = value;
    }
}
