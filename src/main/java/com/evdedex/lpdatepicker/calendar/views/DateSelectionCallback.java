package com.evdedex.lpdatepicker.calendar.views;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;

public interface DateSelectionCallback {

    void onDateClicked(@NonNull Calendar calendar);

    /**
     * endDate may be null; startDate never is.
     */
    void onRangeSelected(@NonNull Calendar startDate, @Nullable Calendar endDate);

}
