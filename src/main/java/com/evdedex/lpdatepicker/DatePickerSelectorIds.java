/*
 * Holds four fixed integer resource ids for the picker's previous and next buttons, arrow and
 * divider, assigned in a static initializer.
 */
package com.evdedex.lpdatepicker;

public final class DatePickerSelectorIds {
    public static final int prevButtonResId;
    public static final int nextButtonResId;
    public static final int arrowResId;
    public static final int dividerResId;

    static {
        prevButtonResId = 2131230907;
        nextButtonResId = 2131230908;
        arrowResId = 2131230909;
        dividerResId = 2131230911;
    }
}
