/*
 * Holds an R.array id; the strings come from resources, so they follow the device's locale.
 */
package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Text arrays of the conversation screen (resource ids).
 */
public final class ArrayResources {
    /** What each of the CSAT survey's five stars means, from one star to five. */
    public static final int STAR_DESCRIPTIONS = R.array.lp_feedback_star_descriptions;

    private ArrayResources() {
    }
}
