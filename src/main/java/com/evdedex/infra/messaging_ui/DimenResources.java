/*
 * Despite the class name, both fields are R.integer ids, read with FeatureFlags.getInt and not as
 * dimensions.
 */
package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Durations of the conversation screen (integer resource ids, in ms).
 */
public final class DimenResources {
    public static final int ttrSnackbarDuration = R.integer.lp_ttr_snackbar_duration;
    /** How long the TTR notice stays while accessibility services are on. */
    public static final int ttrSnackbarDurationAccessibility = R.integer.lp_ttr_snackbar_duration_accessibility;

    private DimenResources() {
    }
}
