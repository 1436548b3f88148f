/*
 * Gathers the ids that bubble code looks up for the text and timestamp views.
 */
package com.evdedex.infra.ui;

import com.evdedex.infra.R;

/**
 * View ids that every message bubble layout has.
 */
public final class ViewIds {
    public static final int text = R.id.lp_text;
    public static final int timestamp = R.id.lp_timestamp;

    private ViewIds() {
    }
}
