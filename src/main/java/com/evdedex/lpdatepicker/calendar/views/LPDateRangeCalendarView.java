/*
 * Shows a pager of month pages between setRange's months and routes day taps into a RangeModel
 * shared with every page. setRange comes first, since pages are built from its first month, then
 * setDateRange and setCurrentMonth as needed. A tap passes through onDayClick: unpickable days are
 * dropped, others update the model, every built page repaints, and the listeners hear of the click
 * and of any finished range.
 */
package com.evdedex.lpdatepicker.calendar.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evdedex.lpdatepicker.style.CalendarStyle;
import com.evdedex.lpdatepicker.style.StyleConfig;

import java.util.Calendar;

/**
 * The date picker's calendar: months side by side in a pager, from setRange's first month to its
 * last; the days between setDateRange's dates can be picked, as one date or as a range.
 */
public final class LPDateRangeCalendarView extends FrameLayout {
    private final ViewPager pager;
    private final StyleConfig style;
    /**
     * One model for all months, so a pick on one page shows on the others after refresh.
     */
    private final RangeModel model = new RangeModel();
    /**
     * The first day of the first month at midnight; null, with monthCount 0, until setRange, so no
     * page is built before it.
     */
    private Calendar firstMonth;
    private int monthCount;
    private DateSelectionCallback calendarListener;
    private OnPageChangeListener pageChangeListener;

    public LPDateRangeCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        style = new CalendarStyle(context);
        pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return monthCount;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View month = new LPDateRangeMonthView(getContext(), LPDateRangeCalendarView.this, style, model, monthAt(position));
                container.addView(month);
                return month;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // POSITION_NONE makes every page rebuild after notifyDataSetChanged, so a new
                // setRange reshapes the months already shown.
                return POSITION_NONE;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (pageChangeListener != null) {
                    // Passes the first day of the newly shown month.
                    pageChangeListener.onPageChanged(monthAt(position));
                }
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Position counts months from the first: a first month of November and position 3 give
     * February of the next year.
     */
    private Calendar monthAt(int position) {
        Calendar month = (Calendar) firstMonth.clone();
        month.add(Calendar.MONTH, position);
        return month;
    }

    /**
     * A running month count, so differences cross year ends: December to the next February is
     * (y+1)·12+1 − (y·12+11) = 2.
     */
    private static int monthIndex(Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
    }

    /**
     * The days that can be picked.
     */
    public void setDateRange(@NonNull Calendar minDate, @NonNull Calendar maxDate) {
        model.setSelectableRange(minDate, maxDate);
        refresh();
    }

    /**
     * The months shown, from startDate's to endDate's.
     */
    public void setRange(@NonNull Calendar startDate, @NonNull Calendar endDate) {
        firstMonth = RangeModel.dayOf(startDate);
        firstMonth.set(Calendar.DAY_OF_MONTH, 1);
        // Inclusive: November to February gives 4 pages. The end month must not come before the
        // start month.
        monthCount = monthIndex(endDate) - monthIndex(startDate) + 1;
        pager.getAdapter().notifyDataSetChanged();
    }

    public void setCurrentMonth(@NonNull Calendar month) {
        // Jumps without animation to the month's page, counted from the first month.
        pager.setCurrentItem(monthIndex(month) - monthIndex(firstMonth), false);
    }

    public void setSelectMode(@NonNull StyleConfig.SelectionMode mode) {
        // Only later picks use the new mode; nothing is repainted here.
        style.setSelectionMode(mode);
    }

    public void setCalendarListener(@Nullable DateSelectionCallback calendarListener) {
        this.calendarListener = calendarListener;
    }

    public void setOnPageChangeListener(@Nullable OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    @Nullable
    public Calendar getStartDate() {
        return model.getStartDate();
    }

    @Nullable
    public Calendar getEndDate() {
        return model.getEndDate();
    }

    /**
     * Called by the month pages. onDateClicked follows every pickable tap; onRangeSelected follows
     * only once an end is set, which in SINGLE mode is every tap and otherwise the tap that closes
     * a range.
     */
    void onDayClick(Calendar day) {
        if (!model.isSelectable(day)) {
            return;
        }
        model.pick(day, style.getSelectionMode());
        refresh();
        if (calendarListener != null) {
            calendarListener.onDateClicked(day);
            if (model.getEndDate() != null) {
                calendarListener.onRangeSelected(model.getStartDate(), model.getEndDate());
            }
        }
    }

    private void refresh() {
        // Only the pages the pager holds now are repainted; a page built later paints itself in
        // its constructor.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ((LPDateRangeMonthView) pager.getChildAt(i)).refresh();
        }
    }
}
