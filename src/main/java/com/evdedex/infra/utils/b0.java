package com.evdedex.infra.utils;

/**
 * Prepares consumer messages for a brand: on a secure (masking) account, sensitive data is masked
 * before the message is stored and sent.
 */
public class b0 {
    private final boolean secure;
    private final String agentName;
    private final String consumerName;

    public b0(boolean secure, String agentName, String consumerName) {
        this.secure = secure;
        this.agentName = agentName;
        this.consumerName = consumerName;
    }

    /**
     * The message as it is stored and sent. mask false, or an account that is not secure, leaves
     * the text as it is.
     */
    public a0 c(String message, boolean mask) {
        if (!secure || !mask) {
            return new a0(message, message, false, null);
        }
        // TODO commands: mask the sensitive data of the message per the brand's masking settings.
        throw new UnsupportedOperationException("TODO commands: mask a message of a secure account");
    }
}
