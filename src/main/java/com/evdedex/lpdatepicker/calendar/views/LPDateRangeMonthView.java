/*
 * Builds one month as rows of text cells: a title row of weekday names ordered from the style's
 * first day of week, then six week rows starting on or before the month's first day. Only cells of
 * this month get a number and a click handler, and their views and dates are kept side by side so
 * refresh can repaint each from the shared RangeModel state.
 */
package com.evdedex.lpdatepicker.calendar.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdedex.lpdatepicker.DateHelper;
import com.evdedex.lpdatepicker.style.StyleConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One month of the calendar: a row of weekday names, then six weeks of day cells. A tap on a day
 * goes through {@link MonthViewDayClickListener} to the calendar.
 */
public final class LPDateRangeMonthView extends LinearLayout {
    private final LPDateRangeCalendarView calendar;
    private final StyleConfig controller;
    private final RangeModel model;
    /**
     * Day cell clicks go through this listener; the static accessors at the end give package code
     * the style and the click path.
     */
    private final RangeModel.DayClickListener dayClickListener = new MonthViewDayClickListener(this);
    /**
     * Parallel to days: the cell at index i shows the day at index i, and both hold only this
     * month's days.
     */
    private final List<TextView> cells = new ArrayList<>();
    private final List<Calendar> days = new ArrayList<>();

    LPDateRangeMonthView(Context context, LPDateRangeCalendarView calendar, StyleConfig controller, RangeModel model, Calendar month) {
        super(context);
        this.calendar = calendar;
        this.controller = controller;
        this.model = model;
        setOrientation(VERTICAL);
        List<String> names = DateHelper.instance.getWeekdayNames(context);
        LinearLayout titles = addRow();
        for (int i = 0; i < 7; i++) {
            TextView title = addCell(titles);
            // Column i takes name (i + first − 1) mod 7: with a first day of 2, column 0 takes
            // name 1 and column 6 takes name 0.
            title.setText(names.get((i + controller.getFirstDayOfWeek() - 1) % 7));
            title.setTextColor(controller.getWeekdayColor());
        }
        Calendar day = RangeModel.dayOf(month);
        day.set(Calendar.DAY_OF_MONTH, 1);
        // Kept to tell this month's days from the spill-over days of the first and last rows.
        int monthIndex = day.get(Calendar.MONTH);
        // Backs up to the week's first column: a first of the month on day 4 with a first day of 2
        // goes back (4 − 2 + 7) mod 7 = 2 days; the + 7 keeps the value non-negative when the
        // first day of week comes later in the week.
        day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) - controller.getFirstDayOfWeek() + 7) % 7));
        // Six rows always: a 31-day month whose first day lands in the last column fills 1 cell,
        // then 28 over four rows, then 2 in a sixth.
        for (int week = 0; week < 6; week++) {
            LinearLayout row = addRow();
            for (int i = 0; i < 7; i++, day.add(Calendar.DATE, 1)) {
                TextView cell = addCell(row);
                if (day.get(Calendar.MONTH) == monthIndex) {
                    // Cloned because day keeps moving; the click handler captures this copy.
                    Calendar cellDay = (Calendar) day.clone();
                    cell.setText(String.valueOf(cellDay.get(Calendar.DAY_OF_MONTH)));
                    cell.setOnClickListener(v -> dayClickListener.onDateSelected(v, cellDay));
                    cells.add(cell);
                    days.add(cellDay);
                }
            }
        }
        refresh();
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, controller.getRowHeight()));
        return row;
    }

    private TextView addCell(LinearLayout row) {
        TextView cell = new TextView(getContext());
        cell.setGravity(Gravity.CENTER);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, controller.getTextSize());
        int padding = controller.getCellPadding();
        cell.setPadding(padding, padding, padding, padding);
        row.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return cell;
    }

    /**
     * Paints each day after its state: picked ends, days between them, days that can't be picked,
     * and today.
     */
    void refresh() {
        // Today at midnight, like the cell days, so compareTo is 0 only for the same day.
        Calendar today = RangeModel.dayOf(Calendar.getInstance());
        for (int i = 0; i < cells.size(); i++) {
            TextView cell = cells.get(i);
            Calendar day = days.get(i);
            DateRangeSelector.SelectionState state = model.getDayState(day);
            // The picked ends are the start, the last day, or a one-day range.
            boolean end = state == DateRangeSelector.SelectionState.START_DATE || state == DateRangeSelector.SelectionState.LAST_DATE
                    || state == DateRangeSelector.SelectionState.START_END_SAME;
            cell.setTextColor(end ? controller.getSelectedDayColor() : controller.getDayColor());
            // Days strictly between the ends get the range color and the rest a 0 (transparent)
            // background; with nothing picked the state is null, so every cell is plain.
            cell.setBackgroundColor(end ? controller.getSelectedBackgroundColor()
                    : state == DateRangeSelector.SelectionState.IN_SELECTED_RANGE ? controller.getRangeColor() : 0);
            // Days outside the pickable range are dimmed to 30% opacity; they keep their click
            // handler, and LPDateRangeCalendarView.onDayClick drops such days.
            cell.setAlpha(model.isSelectable(day) ? 1f : 0.3f);
            boolean isToday = controller.isTodayHighlighted() && day.compareTo(today) == 0;
            cell.setTypeface(controller.getTypeface(), isToday ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private void onDayClick(Calendar day) {
        calendar.onDayClick(day);
    }

    static StyleConfig getController(LPDateRangeMonthView view) {
        return view.controller;
    }

    static void onDayClick(LPDateRangeMonthView view, Calendar day) {
        view.onDayClick(day);
    }
}
