/*
 * Holds the boolean resource id that bubble code reads at runtime to choose between relative and
 * clock timestamps.
 */
package com.evdedex.infra.ui;

import com.evdedex.infra.R;

/**
 * Switches of the message bubbles (resource ids).
 */
public final class ThemeAttrs {
    /** Times are shown as clock times only, never as "just now" or "N minutes ago". */
    public static final int disableRelativeTimestamp = R.bool.lp_disable_relative_timestamp;

    private ThemeAttrs() {
    }
}
