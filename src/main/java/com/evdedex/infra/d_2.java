package com.evdedex.infra;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows which received messages the consumer has seen, so that their read status can be sent.
 */
public final class d_2 {
    private static final d_2 instance = new d_2();
    private final Set<String> shown = ConcurrentHashMap.newKeySet();

    private d_2() {
    }

    public static d_2 b() {
        return instance;
    }

    /** True when the message with this id was shown to the consumer. */
    public boolean d(String messageId) {
        return shown.contains(messageId);
    }

    /** The conversation screen showed the message; false when it was shown before. */
    public boolean a(String messageId) {
        return shown.add(messageId);
    }
}
