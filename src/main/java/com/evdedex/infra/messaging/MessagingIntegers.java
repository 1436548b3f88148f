/*
 * The fields are R.integer ids, which FeatureFlags.getInt turns into their configured numbers. The
 * type fields are ids too, so each type's number comes from FeatureFlags.getInt and not from the
 * field itself. Being static ints, they are all collected by getResourceNames.
 */
package com.evdedex.infra.messaging;

import com.evdedex.infra.R;

/**
 * Integer settings of the messaging core (resource ids); read whole when the configuration is logged.
 */
public final class MessagingIntegers {
    /** Minutes after the close while the CSAT may show; 0 is no limit. */
    public static final int csatExpirationMinutes = R.integer.csat_expiration_minutes;
    /** How many conversations get their messages fetched in a history sync. */
    public static final int historyConversationsFetched = R.integer.history_conversations_fetched;
    /** The message types whose files removeOlderFiles cleans up: voice, image, document. */
    public static final int voiceMessageType = R.integer.voice_message_type;
    public static final int imageMessageType = R.integer.image_message_type;
    public static final int documentMessageType = R.integer.document_message_type;

    private MessagingIntegers() {
    }
}
