/*
 * Holds two fixed integer drawable resource ids for the date selector background and text.
 */
package com.evdedex.lpdatepicker;

public final class DatePickerDrawableIds {
    public static final int dateSelectorBgResId;
    public static final int dateSelectorTextResId;

    static {
        dateSelectorBgResId = 2131165529;
        dateSelectorTextResId = 2131165531;
    }
}
