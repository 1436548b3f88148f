/*
 * Plural resource ids from R for the time-to-respond notice in days, hours and minutes, held as
 * constants of a class with no instances.
 */
package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Counted texts of the conversation screen (resource ids).
 */
public final class PluralResources {
    public static final int ttrDays = R.plurals.lp_ttr_days;
    public static final int ttrHours = R.plurals.lp_ttr_hours;
    public static final int ttrMinutes = R.plurals.lp_ttr_minutes;

    private PluralResources() {
    }
}
