package com.evdedex.infra.messaging;

import com.evdedex.infra.R;

/**
 * Integer settings of the messaging core (resource ids).
 */
public final class e_2 {
    /** Minutes after the close while the CSAT may show; 0 is no limit. */
    public static final int a = R.integer.csat_expiration_minutes;
    /** How many conversations get their messages fetched in a history sync. */
    public static final int f = R.integer.history_conversations_fetched;
    /** The message types whose files removeOlderFiles cleans up: voice, image, document. */
    public static final int i = R.integer.voice_message_type;
    public static final int j = R.integer.image_message_type;
    public static final int k = R.integer.document_message_type;

    private e_2() {
    }
}
