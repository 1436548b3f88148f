/*
 * Each field, whether its name is upper case or camel case, is an R.bool id that
 * FeatureFlags.getBoolean reads as a value. Since they are static ints,
 * FeatureFlags.getResourceNames can map each id back to its field name.
 */
package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Switches of the conversation screen (resource ids).
 */
public final class BooleanResources {
    /** The CSAT survey shows the agent's name and avatar, in place of the yes/no question when both are on. */
    public static final int AGENT_SECTION_ENABLED = R.bool.lp_feedback_agent_section_enabled;
    public static final int YES_NO_ENABLED = R.bool.lp_feedback_yes_no_enabled;
    public static final int THANK_YOU_ENABLED = R.bool.lp_feedback_thank_you_enabled;
    public static final int link_preview_enabled = R.bool.lp_link_preview_enabled;
    public static final int offHoursEnabled = R.bool.lp_off_hours_enabled;
    public static final int ttrDisabled = R.bool.lp_ttr_disabled;
    /** The TTR notice tells the time to respond; off, it says the agent will answer shortly. */
    public static final int ttrShowTimestamp = R.bool.lp_ttr_show_timestamp;
    /** The secure form's page follows the dark mode when both are on. */
    public static final int webViewDarkModeEnabled = R.bool.lp_webview_dark_mode_enabled;
    public static final int darkModeActive = R.bool.lp_dark_mode_active;

    private BooleanResources() {
    }
}
