/*
 * Reads the device's per-category caps on stored files from integer feature flags, one resource
 * per category. No value is kept here, so each call goes back to FeatureFlags.
 */
package com.evdedex.messaging.background;

import com.evdedex.infra.R;
import com.evdedex.infra.configuration.FeatureFlags;

/**
 * How many files of each kind are kept on the device.
 */
public final class StoredFileLimits {
    private StoredFileLimits() {
    }

    /** Voice messages. */
    public static int maxStoredVoiceMessages() {
        return FeatureFlags.getInt(R.integer.max_stored_voice_messages);
    }

    /** Images. */
    public static int maxStoredImages() {
        return FeatureFlags.getInt(R.integer.max_stored_images);
    }

    /** Documents. */
    public static int maxStoredDocuments() {
        return FeatureFlags.getInt(R.integer.max_stored_documents);
    }
}
