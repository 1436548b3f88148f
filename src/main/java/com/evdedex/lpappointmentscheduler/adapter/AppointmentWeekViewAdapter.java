/*
 * Backs a ViewPager with one page per visible week of the info, each page a row of equal-width day
 * cells built from that week's days. The info is shared state: the adapter reads its weeks and
 * selected day and writes the selected day back when a cell is tapped. One active cell is tracked
 * across all pages, and select both moves that mark and notifies the listener.
 */
package com.evdedex.lpappointmentscheduler.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.evdedex.lpappointmentscheduler.model.AppointmentDay;
import com.evdedex.lpappointmentscheduler.model.AppointmentInfo;
import com.evdedex.lpappointmentscheduler.views.DateSelectionListener;
import com.evdedex.lpappointmentscheduler.views.LPAppointmentDateView;

/**
 * One page per visible week, seven day cells each. A tapped day becomes the info's selected day
 * and is handed to the listener; the selected day is handed on when its page is first made.
 */
public final class AppointmentWeekViewAdapter extends PagerAdapter {
    private final Context context;
    private final AppointmentInfo info;
    private final DateSelectionListener listener;
    /**
     * The cell marked active, across every page; null until the first selection.
     */
    private LPAppointmentDateView activeView;

    public AppointmentWeekViewAdapter(Context context, AppointmentInfo info, DateSelectionListener listener) {
        this.context = context;
        this.info = info;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Zero when the info has no slots, since it then builds no weeks.
        return info.getVisibleWeeks().size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout page = new LinearLayout(context);
        for (AppointmentDay day : info.getVisibleWeeks().get(position).getDays()) {
            LPAppointmentDateView dateView = new LPAppointmentDateView(context);
            dateView.setDate(day);
            // Width 0 with weight 1 splits the row into seven equal columns.
            page.addView(dateView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            dateView.setClickListener(v -> select(day, dateView));
            // Days are compared by reference, which works because the selected day is one of the
            // info's own day objects. The first page built that holds it goes through select, so
            // the listener hears of it; once a cell is active, a rebuilt cell is only marked and
            // no one is notified.
            if (day == info.getSelectedDay() && activeView == null) {
                select(day, dateView);
            } else if (day == info.getSelectedDay()) {
                activeView = dateView;
                dateView.setActive(true);
            }
        }
        container.addView(page);
        return page;
    }

    private void select(AppointmentDay day, LPAppointmentDateView dateView) {
        if (activeView != null) {
            activeView.setActive(false);
        }
        activeView = dateView;
        dateView.setActive(true);
        info.setSelectedDay(day);
        listener.onDateSelected(day, dateView);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
