/*
 * Holds the pickable bounds and the picked start and end, each stored as a midnight copy so days
 * compare with compareTo. pick moves the selection, getDayState and getSelectedDates read it, and
 * isSelectable checks a day against the bounds; a null bound is open.
 */
package com.evdedex.lpdatepicker.calendar.views;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdedex.lpdatepicker.style.StyleConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The calendar's selection: the days that may be picked and the picked start and end, all at
 * midnight.
 */
public final class RangeModel implements DateRangeSelector {

    public interface DayClickListener {
        void onDateSelected(@NonNull View view, @NonNull Calendar selectedDate);
    }

    private Calendar minDate;
    private Calendar maxDate;
    private Calendar startDate;
    private Calendar endDate;

    /**
     * Works on a clone, so the caller's calendar is left as it was.
     */
    static Calendar dayOf(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /**
     * False when other is null, so an unset start or end never matches.
     */
    private static boolean same(Calendar day, Calendar other) {
        return other != null && day.compareTo(other) == 0;
    }

    public void setSelectableRange(@NonNull Calendar min, @NonNull Calendar max) {
        minDate = dayOf(min);
        maxDate = dayOf(max);
    }

    /**
     * In SINGLE mode a pick is both start and end. Otherwise a pick starts a range, and the next
     * pick on or after that start ends it.
     */
    public void pick(@NonNull Calendar day, @NonNull StyleConfig.SelectionMode mode) {
        day = dayOf(day);
        // In range mode, picks on days 5, 9, 12 and 3 give an open range from 5, then 5 to 9, then
        // an open range from 12, then one from 3; a second pick on the start day itself gives a
        // one-day range.
        if (mode == StyleConfig.SelectionMode.SINGLE) {
            setRange(day, day);
        } else if (startDate == null || endDate != null || day.before(startDate)) {
            startDate = day;
            endDate = null;
        } else {
            endDate = day;
        }
    }

    @Nullable
    @Override
    public SelectionState getDayState(@NonNull Calendar day) {
        if (startDate == null) {
            return null;
        }
        day = dayOf(day);
        if (same(day, startDate)) {
            return same(startDate, endDate) ? SelectionState.START_END_SAME : SelectionState.START_DATE;
        }
        if (endDate == null) {
            // With a range still open only the start day is marked.
            return SelectionState.UNKNOWN;
        }
        if (same(day, endDate)) {
            return SelectionState.LAST_DATE;
        }
        // Strictly between the ends; the ends themselves are handled above.
        return day.after(startDate) && day.before(endDate) ? SelectionState.IN_SELECTED_RANGE : SelectionState.UNKNOWN;
    }

    @Override
    public void setRange(@NonNull Calendar startDate, @NonNull Calendar endDate) {
        this.startDate = dayOf(startDate);
        this.endDate = dayOf(endDate);
    }

    @NonNull
    @Override
    public List<Calendar> getSelectedDates() {
        // Every day from start to end inclusive: start 5 and end 7 give 5, 6, 7; an open range
        // gives only the start, and nothing picked gives an empty list.
        List<Calendar> days = new ArrayList<>();
        if (startDate != null) {
            Calendar day = (Calendar) startDate.clone();
            Calendar last = endDate != null ? endDate : startDate;
            for (; !day.after(last); day.add(Calendar.DATE, 1)) {
                days.add((Calendar) day.clone());
            }
        }
        return days;
    }

    @Nullable
    @Override
    public Calendar getStartDate() {
        return startDate;
    }

    @Nullable
    @Override
    public Calendar getEndDate() {
        return endDate;
    }

    @Override
    public boolean isSelectable(@NonNull Calendar day) {
        day = dayOf(day);
        // Both bounds are inclusive.
        return (minDate == null || !day.before(minDate)) && (maxDate == null || !day.after(maxDate));
    }
}
