/*
 * Holds an R.drawable id, not an image; the drawable is loaded from resources wherever the id is
 * used.
 */
package com.evdedex.infra.messaging;

import com.evdedex.infra.R;

/**
 * Drawables of the messaging core (resource ids).
 */
public final class MessagingDrawables {
    /** The preview image a voice message is sent with. */
    public static final int voiceMessagePreview = R.drawable.voice_message_preview;

    private MessagingDrawables() {
    }
}
