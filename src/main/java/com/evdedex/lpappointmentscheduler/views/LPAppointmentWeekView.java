/*
 * Shows a pager of appointment weeks and keeps the view model's date text in step with it.
 * initialize inflates the layout, attaches a week adapter that reports day taps back here, and
 * registers a scroll listener. Scrolling sets the week title from the first day of the week at the
 * pager position, and a day tap formats that day three ways for the view model. initialize must
 * run before any scroll or tap, since the view model and pager are null until then.
 */
package com.evdedex.lpappointmentscheduler.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.heapanalytics.android.internal.HeapInternal;
import com.evdedex.lpappointmentscheduler.AppointmentLayoutIds;
import com.evdedex.lpappointmentscheduler.AppointmentStringIds;
import com.evdedex.lpappointmentscheduler.Ids;
import com.evdedex.lpappointmentscheduler.LayoutIds;
import com.evdedex.lpappointmentscheduler.adapter.AppointmentWeekViewAdapter;
import com.evdedex.lpappointmentscheduler.logging.AppointmentLogger;
import com.evdedex.lpappointmentscheduler.model.AppointmentDay;
import com.evdedex.lpappointmentscheduler.model.AppointmentInfo;
import com.evdedex.lpappointmentscheduler.model.AppointmentViewModel;
import com.evdedex.lpappointmentscheduler.model.AppointmentWeek;
import com.evdedex.lpappointmentscheduler.util.DateFormatter;

public final class LPAppointmentWeekView extends LinearLayout implements DateSelectionListener {
    private AppointmentInfo lpAppointmentInfo;
    private AppointmentViewModel viewModel;
    private ViewPager weekDaysViewPager;
    private AppointmentWeekViewAdapter appointmentWeekViewAdapter;
    private final String logTag;
    private final boolean isRtl;

    public LPAppointmentWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        logTag = LPAppointmentWeekView.class.getSimpleName();
        // Read once from a boolean resource, so the mirroring choice is fixed for the life of the
        // view.
        isRtl = getResources().getBoolean(AppointmentLayoutIds.isRtl);
    }

    public final void initialize(Context context, AppointmentViewModel viewModel, AppointmentInfo lpAppointmentInfo) {
        // A null info keeps whatever info was stored before, so calling initialize again without
        // one reuses the earlier data.
        if (lpAppointmentInfo != null) {
            this.lpAppointmentInfo = lpAppointmentInfo;
        }
        this.viewModel = viewModel;

        // attachToRoot is true, so the inflated children become children of this layout and
        // findViewById below can locate the pager.
        LayoutInflater.from(context).inflate(LayoutIds.appointmentWeekLayout, this, true);
        weekDaysViewPager = findViewById(Ids.weekDaysViewPager);
        if (isRtl) {
            // mirror the pager for right-to-left layouts
            weekDaysViewPager.setRotationY(180);
        }
        // Passing this as the listener routes day selections from the adapter into onDateSelected.
        appointmentWeekViewAdapter = new AppointmentWeekViewAdapter(context, this.lpAppointmentInfo, this);
        weekDaysViewPager.setAdapter(appointmentWeekViewAdapter);
        registerPageChangeListener();
    }

    private final void registerPageChangeListener() {
        HeapInternal.instrument_androidx_viewpager_widget_ViewPager_addOnPageChangeListener(weekDaysViewPager, new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The pager position is used directly as an index into getVisibleWeeks();
                // ViewPager fires this callback repeatedly while dragging, so the title is
                // recomputed on each step.
                AppointmentWeek selectedWeek = lpAppointmentInfo.getVisibleWeeks().get(position);
                AppointmentViewModel viewModel = LPAppointmentWeekView.this.viewModel;
                viewModel.setWeekTitle(DateFormatter.instance.formatDate(selectedWeek.getDays().get(0).getDate(),
                        getContext().getResources().getString(AppointmentStringIds.weekTitleFormat), getContext()));
            }
        });
    }

    @Override

    public void onDateSelected(AppointmentDay day, LPAppointmentDateView dateView) {
        // The same date is formatted with three resource patterns: one for the header, one for the
        // week title and one for accessibility.
        String headerDate = DateFormatter.instance.formatDate(day.getDate(),
                getContext().getResources().getString(AppointmentStringIds.headerDateFormat), getContext());
        String weekTitle = DateFormatter.instance.formatDate(day.getDate(),
                getContext().getResources().getString(AppointmentStringIds.weekTitleFormat), getContext());
        String contentDescription = DateFormatter.instance.formatDate(day.getDate(),
                getContext().getResources().getString(AppointmentStringIds.contentDescriptionFormat), getContext());
        viewModel.setDateInfo(headerDate, weekTitle, contentDescription);
        AppointmentLogger.instance.debug(logTag, "onDateSelected: " + headerDate);
    }
}
