/*
 * Keeps a process-wide set of message ids the consumer has seen. The set is a concurrent key set,
 * so any thread can mark and check without locking, and ids are never removed.
 */
package com.evdedex.infra;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows which received messages the consumer has seen, so that their read status can be sent.
 */
public final class ShownMessages {
    private static final ShownMessages instance = new ShownMessages();
    private final Set<String> shown = ConcurrentHashMap.newKeySet();

    private ShownMessages() {
    }

    public static ShownMessages getInstance() {
        return instance;
    }

    /** True when the message with this id was shown to the consumer. */
    public boolean wasShown(String messageId) {
        return shown.contains(messageId);
    }

    /** The conversation screen showed the message; false when it was shown before. */
    public boolean markShown(String messageId) {
        // Returns true only the first time an id is added. Ids must not be null, since the
        // concurrent set rejects null.
        return shown.add(messageId);
    }
}
