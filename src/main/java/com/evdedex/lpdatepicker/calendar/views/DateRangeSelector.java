/*
 * Defines what a calendar view asks of a selection model: the state of a given day relative to the
 * selection, setting and reading the range ends, listing the selected days, and whether a day may
 * be picked. A constant field also makes the nested holder class initialize whenever the interface
 * does.
 */
package com.evdedex.lpdatepicker.calendar.views;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.List;

public interface DateRangeSelector {
    enum SelectionState {
        UNKNOWN,
        START_DATE,
        LAST_DATE,
        START_END_SAME,
        IN_SELECTED_RANGE
    }

    @Nullable
    SelectionState getDayState(@NonNull Calendar day);

    void setRange(@NonNull Calendar startDate, @NonNull Calendar endDate);

    @NonNull
    List<Calendar> getSelectedDates();

    @Nullable
    Calendar getStartDate();

    @Nullable
    Calendar getEndDate();

    boolean isSelectable(@NonNull Calendar day);

    /**
     * Interface fields are implicitly static and final, so initialize() runs exactly once, during
     * interface initialization.
     */
    @SuppressWarnings("UnusedAssignment")
    boolean initialized = initialize();

    // Reading INSTANCE makes the holder class initialize together with the interface.
    @SuppressWarnings({"SameReturnValue", "WeakerAccess"})
    static boolean initialize() {
        Instance instance = Instance.INSTANCE;
        return true;
    }

    final class Instance {

        static final Instance INSTANCE = new Instance();

        private Instance() { }
    }
}
