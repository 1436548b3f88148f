/*
 * Inflates the week pager's day cell layout, whose root is a text view, and keeps that root as
 * dayOfMonthText.
 */
package com.evdedex.lpappointmentscheduler.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.evdedex.lpappointmentscheduler.R;

/**
 * Views of a day cell of the week pager (lp_appointment_week_day_layout).
 */
public final class LpAppointmentWeekDayLayoutBinding {
    public final AppCompatTextView dayOfMonthText;

    private LpAppointmentWeekDayLayoutBinding(AppCompatTextView dayOfMonthText) {
        this.dayOfMonthText = dayOfMonthText;
    }

    public static LpAppointmentWeekDayLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the root itself is returned rather than the parent; it is added
        // by hand when asked, so parent must be non-null then.
        AppCompatTextView root = (AppCompatTextView) inflater.inflate(R.layout.lp_appointment_week_day_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new LpAppointmentWeekDayLayoutBinding(root);
    }
}
