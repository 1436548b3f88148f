/*
 * Exercises DatePickerActivity through intents that carry a DatePickerConfig under
 * "CALENDAR_INIT_INFO". It taps day cells on the first month page, confirms or cancels, and reads
 * the result codes and the start and end extras, which are given in seconds. It covers single and
 * range modes, days before the start that cannot be picked, a start that resets when an earlier
 * day is tapped, config defaults, and the month spinner. One test goes through DatePickerExample
 * and feeds the result back to it as the system would.
 */
package com.evdedex.lpdatepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import examples.DatePickerExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {

    private static Activity picker(Intent intent) {
        Activity picker = Robolectric.buildActivity(DatePickerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /**
     * The start is 5 March 2024 at 10:00 local time. The end is 15 days later: 15 × 24 × 3600 ×
     * 1000 = 1,296,000,000 ms, which is 20 March at 10:00.
     */
    private static Intent intent(String type) {
        long start = new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 0).getTimeInMillis();
        DatePickerConfig config = new DatePickerConfig(type, "Pick", start, start + 15L * 24 * 3600 * 1000, "dd/MM/yyyy");
        return new Intent().putExtra("CALENDAR_INIT_INFO", config);
    }

    /** Taps the day cells of the month shown first. */
    private static void tap(Activity picker, int... days) {
        // The calendarView's first child is the pager, and the pager's first child is taken to be
        // the first month page. find returns null for a day not on that page, and the click then
        // fails.
        ViewGroup pager = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.calendarView)).getChildAt(0);
        for (int day : days) {
            find(pager.getChildAt(0), String.valueOf(day)).performClick();
        }
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Drops the time of day: local midnight of that date, in seconds.
     */
    private static long seconds(Calendar day) {
        return new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE)).getTimeInMillis() / 1000;
    }

    @Test
    public void exampleGetsThePickedRangeInSeconds() {
        DatePickerExample host = Robolectric.buildActivity(DatePickerExample.class).setup().get();
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity picker = picker(request);
        Calendar today = Calendar.getInstance();
        Calendar end = (Calendar) today.clone();
        // The end is tomorrow, unless today is the month's last day, in which case it is today, so
        // both taps stay on the first month page. For example, on 31 January the actual maximum is
        // 31, so 0 days are added.
        end.add(Calendar.DATE, today.get(Calendar.DATE) < today.getActualMaximum(Calendar.DATE) ? 1 : 0);
        tap(picker, today.get(Calendar.DATE), end.get(Calendar.DATE));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.tvEndDate).getVisibility());
        picker.findViewById(R.id.btnConfirm).performClick();

        ShadowActivity result = shadowOf(picker);
        assertTrue(picker.isFinishing());
        // Hands the picker's result back to the host as the system would deliver it.
        shadowOf(host).receiveResult(request, result.getResultCode(), result.getResultIntent());
        assertFalse(host.cancelled);
        assertEquals(seconds(today), host.startSeconds);
        assertEquals(seconds(end), host.endSeconds);
    }

    @Test
    public void singleDateIsBothEndsAndCancelReturnsNoDates() {
        Activity picker = picker(intent("single"));
        // The 3rd is before the start on the 5th, so the tap selects nothing and the bottom bar
        // stays hidden.
        tap(picker, 3); // before the start: not pickable
        assertEquals(View.GONE, picker.findViewById(R.id.bottomWrapper).getVisibility());
        tap(picker, 10);
        assertEquals(View.GONE, picker.findViewById(R.id.tvEndDate).getVisibility());
        picker.findViewById(R.id.btnConfirm).performClick();
        Intent data = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result is midnight of the picked day, not 10:00 like the configured start.
        long march10 = new GregorianCalendar(2024, Calendar.MARCH, 10).getTimeInMillis() / 1000;
        assertEquals(march10, data.getLongExtra("RESULT_START_DATE_IN_SECONDS", 0));
        assertEquals(march10, data.getLongExtra("RESULT_END_DATE_IN_SECONDS", 0));

        picker = picker(intent("range"));
        picker.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());

        // Without a config extra, the picker finishes at once with a canceled result.
        picker = picker(new Intent());
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void rangeNeedsAnEndOnOrAfterItsStart() {
        Activity picker = picker(intent("range"));
        tap(picker, 12);
        picker.findViewById(R.id.btnConfirm).performClick();
        // A range with only a start cannot be confirmed, so the result code stays canceled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        picker = picker(intent("range"));
        // 12 becomes the start, 8 is earlier and so becomes the new start, and 15 ends the range:
        // 8 to 15 March.
        tap(picker, 12, 8, 15); // a day before the start begins the range again
        picker.findViewById(R.id.btnConfirm).performClick();
        Intent data = shadowOf(picker).getResultIntent();
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 8).getTimeInMillis() / 1000, data.getLongExtra("RESULT_START_DATE_IN_SECONDS", 0));
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 15).getTimeInMillis() / 1000, data.getLongExtra("RESULT_END_DATE_IN_SECONDS", 0));

        DatePickerConfig config = new DatePickerConfig("Range", "", 1000, 0, "");
        // "Range" with a capital R yields SINGLE, while the lowercase "range" gives a range, so
        // the type string is matched exactly.
        assertEquals(DatePickerType.SINGLE, config.getType());
        // An end of 0 is replaced by the start plus this fixed span.
        assertEquals(1000 + 4730400000000L, config.getEndDate());
    }

    @Test
    public void monthSpinnerShowsAMonthWithoutTheStartDay() {
        // The start is 31 January, so February has no day matching the start day.
        long start = new GregorianCalendar(2024, Calendar.JANUARY, 31, 10, 0).getTimeInMillis();
        DatePickerConfig config = new DatePickerConfig("range", "Pick", start, start + 90L * 24 * 3600 * 1000, "dd/MM/yyyy");
        Activity picker = picker(new Intent().putExtra("CALENDAR_INIT_INFO", config));
        ((Spinner) picker.findViewById(R.id.spMonth)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) ((ViewGroup) picker.findViewById(R.id.calendarView)).getChildAt(0);
        // Spinner index 1 shows February, even though February has no 31st, rather than skipping
        // ahead to March.
        assertEquals(1, pager.getCurrentItem()); // February, not March
        assertEquals(1, ((Spinner) picker.findViewById(R.id.spMonth)).getSelectedItemPosition());
    }
}
