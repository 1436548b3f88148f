/*
 * Wraps the inflated date picker layout and looks up each child view once, so callers reach the
 * views through the public fields instead of searching the tree again. Callers build it only
 * through inflate, which inflates the layout and passes the root to the private constructor.
 * getRoot then gives that root to be set as the screen's content.
 */
package com.evdedex.lpdatepicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdedex.lpdatepicker.R;
import com.evdedex.lpdatepicker.calendar.views.LPDateRangeCalendarView;

/**
 * Views of the date picker screen (activity_date_picker).
 */
public final class ActivityDatePickerBinding {
    private final LinearLayout root;
    public final TextView tvHeader;
    public final Spinner spMonth;
    public final Spinner spYear;
    public final LPDateRangeCalendarView calendarView;
    public final View bottomWrapper;
    public final TextView tvStartDate;
    public final TextView tvStartDayOfWeek;
    public final View imgArrow;
    public final TextView tvEndDate;
    public final TextView tvEndDayOfWeek;
    public final View btnCancel;
    public final View btnConfirm;

    /**
     * Each field holds whatever findViewById returns for its id, so a view missing from the layout
     * leaves its field null.
     */
    private ActivityDatePickerBinding(LinearLayout root) {
        this.root = root;
        tvHeader = root.findViewById(R.id.tvHeader);
        spMonth = root.findViewById(R.id.spMonth);
        spYear = root.findViewById(R.id.spYear);
        calendarView = root.findViewById(R.id.calendarView);
        bottomWrapper = root.findViewById(R.id.bottomWrapper);
        tvStartDate = root.findViewById(R.id.tvStartDate);
        tvStartDayOfWeek = root.findViewById(R.id.tvStartDayOfWeek);
        imgArrow = root.findViewById(R.id.imgArrow);
        tvEndDate = root.findViewById(R.id.tvEndDate);
        tvEndDayOfWeek = root.findViewById(R.id.tvEndDayOfWeek);
        btnCancel = root.findViewById(R.id.btnCancel);
        btnConfirm = root.findViewById(R.id.btnConfirm);
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static ActivityDatePickerBinding inflate(LayoutInflater inflater) {
        // The layout's root must be a LinearLayout, or the cast throws. With no parent given, the
        // root's layout_ attributes are not turned into layout params until it is added to a
        // parent.
        return new ActivityDatePickerBinding((LinearLayout) inflater.inflate(R.layout.activity_date_picker, null, false));
    }
}
