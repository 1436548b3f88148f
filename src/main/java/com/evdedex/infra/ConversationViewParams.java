package com.evdedex.infra;

import com.evdedex.infra.message.WelcomeMessage;

/**
 * How the conversation screen is shown: read-only or not, the conversations it filters to, and
 * the welcome message.
 */
public class ConversationViewParams {
    private final boolean readOnly;
    private Object filter;
    private WelcomeMessage welcomeMessage = new WelcomeMessage("");

    public ConversationViewParams(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /** The history filter, or null for none. */
    public Object getFilter() {
        return filter;
    }

    public WelcomeMessage getWelcomeMessage() {
        return welcomeMessage;
    }

    @Override
    public String toString() {
        return "ConversationViewParams{readOnly=" + readOnly + ", filter=" + filter + "}";
    }
}
