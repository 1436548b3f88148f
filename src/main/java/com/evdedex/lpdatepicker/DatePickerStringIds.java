/*
 * Holds the date label string resource id as a fixed constant.
 */
package com.evdedex.lpdatepicker;

public final class DatePickerStringIds {
    public static final int dateLabelStringId;

    static {
        dateLabelStringId = 2131820769;
    }
}
