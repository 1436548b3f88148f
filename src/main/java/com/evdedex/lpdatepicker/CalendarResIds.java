/*
 * Holds the day label resource id as a fixed integer constant.
 */
package com.evdedex.lpdatepicker;

public final class CalendarResIds {
    public static final int dayLabelResId;

    static {
        dayLabelResId = 2131034141;
    }
}
