/*
 * Passes day clicks from the range model on to a month view through its static helpers, but only
 * when the view's controller has today highlighting enabled.
 */
package com.evdedex.lpdatepicker.calendar.views;

import android.view.View;

import androidx.annotation.NonNull;

import java.util.Calendar;

public final class MonthViewDayClickListener implements RangeModel.DayClickListener {

    @SuppressWarnings("WeakerAccess") /* synthetic access */
    final LPDateRangeMonthView monthView;

    MonthViewDayClickListener(LPDateRangeMonthView monthView) {
        this.monthView = monthView;
    }

    @Override
    public void onDateSelected(@NonNull View view, @NonNull Calendar selectedDate) {
        // When isTodayHighlighted() returns false the click is dropped and no day-click handling
        // runs.
        if (LPDateRangeMonthView.getController(monthView).isTodayHighlighted()) {
            LPDateRangeMonthView.onDayClick(monthView, selectedDate);
        }
    }
}
