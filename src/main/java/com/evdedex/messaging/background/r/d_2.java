package com.evdedex.messaging.background.r;

import com.evdedex.infra.R;
import com.evdedex.infra.configuration.FeatureFlags;

/**
 * How many files of each kind are kept on the device.
 */
public final class d_2 {
    private d_2() {
    }

    /** Voice messages. */
    public static int c() {
        return FeatureFlags.getInt(R.integer.max_stored_voice_messages);
    }

    /** Images. */
    public static int e() {
        return FeatureFlags.getInt(R.integer.max_stored_images);
    }

    /** Documents. */
    public static int g() {
        return FeatureFlags.getInt(R.integer.max_stored_documents);
    }
}
