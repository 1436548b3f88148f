package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Boolean settings of the conversation screen (resource ids).
 */
public final class BooleanResources {
    /** The secure form's page follows the dark mode when both are on. */
    public static final int webViewDarkModeEnabled = R.bool.lp_webview_dark_mode_enabled;
    public static final int darkModeActive = R.bool.lp_dark_mode_active;

    private BooleanResources() {
    }
}
