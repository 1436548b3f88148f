/*
 * Holds the options for the conversation screen. readOnly is fixed at construction, while the
 * welcome message is built on first request and then reused.
 */
package com.evdedex.infra;

import android.content.res.Resources;

import com.evdedex.infra.message.MessageOption;
import com.evdedex.infra.message.WelcomeMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * How the conversation screen is shown: read-only or not, the conversations it filters to, and
 * the welcome message.
 */
public class ConversationViewParams {
    private final boolean readOnly;
    private Object filter;
    private WelcomeMessage welcomeMessage;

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

    /** The app's welcome message (the setting lp_welcome_message, with lp_welcome_message_replies). */
    public WelcomeMessage getWelcomeMessage() {
        // Needs SdkComponents to hold the application context. Each reply string becomes an option
        // whose text and value are the same string, kept in the array's order.
        if (welcomeMessage == null) {
            Resources resources = SdkComponents.instance.getApplicationContext().getResources();
            List<MessageOption> replies = new ArrayList<>();
            for (String reply : resources.getStringArray(R.array.lp_welcome_message_replies)) {
                replies.add(new MessageOption(reply, reply));
            }
            welcomeMessage = new WelcomeMessage(resources.getString(R.string.lp_welcome_message), replies);
        }
        return welcomeMessage;
    }

    @Override
    public String toString() {
        // Leaves out the welcome message, so printing the params never loads it from resources.
        return "ConversationViewParams{readOnly=" + readOnly + ", filter=" + filter + "}";
    }
}
