package com.evdedex.infra;

/**
 * Knows which received messages the consumer has seen, so that their read status can be sent.
 */
public final class d_2 {
    private static final d_2 instance = new d_2();

    private d_2() {
    }

    public static d_2 b() {
        return instance;
    }

    /** True when the message with this id was shown to the consumer. */
    public boolean d(String messageId) {
        // TODO commands: answer from the messages shown on the conversation screen (read receipts).
        throw new UnsupportedOperationException("TODO commands: was the message shown to the consumer");
    }
}
