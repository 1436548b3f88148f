/*
 * Receives the first day of each month the calendar pager moves to.
 */
package com.evdedex.lpdatepicker.calendar.views;

import androidx.annotation.NonNull;

import java.util.Calendar;

public interface OnPageChangeListener {

    /**
     * The calendar shows another month: the calendar is at its first day.
     */
    void onPageChanged(@NonNull Calendar calendar);
}
