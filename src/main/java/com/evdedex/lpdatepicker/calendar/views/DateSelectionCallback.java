package com.evdedex.lpdatepicker.calendar.views;

import androidx.annotation.NonNull;

import java.util.Calendar;

public interface DateSelectionCallback {

    void onDateClicked(@NonNull Calendar calendar);

    /**
     * Both dates are set; in single mode they are the same day.
     */
    void onRangeSelected(@NonNull Calendar startDate, @NonNull Calendar endDate);

}
