/*
 * Layout ids from R for the typing indicator, the full-screen image, the secure form and the CSAT
 * survey, kept as constants of a class with no instances.
 */
package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Layouts of the conversation screen (resource ids).
 */
public final class LayoutResources {
    public static final int typingIndicator = R.layout.lp_typing_indicator;
    public static final int IMAGE_LAYOUT = R.layout.lp_image_fragment;
    public static final int securedFormFragment = R.layout.lp_secured_form;

    public static final int FEEDBACK_FRAGMENT = R.layout.lp_feedback_fragment;

    private LayoutResources() {
    }
}
