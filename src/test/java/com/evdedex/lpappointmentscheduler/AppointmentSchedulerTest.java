/*
 * Drives the appointment scheduler through its example host activity under Robolectric: picking a
 * day, picking a slot, confirming, closing, and rejecting bad slot-list JSON. start builds the
 * activity and drains the main looper before any assert. find walks the view tree for an exact
 * text. dayOfMonth produces the label of a day relative to today, so the tests work on any date.
 */
package com.evdedex.lpappointmentscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdedex.lpappointmentscheduler.adapter.AppointmentListAdapter;
import com.evdedex.lpappointmentscheduler.adapter.AppointmentListAdapter.AppointmentViewHolder;

import examples.AppointmentSchedulerExample;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppointmentSchedulerTest {

    /**
     * Drains the tasks that setup posted to the main looper, so the initial day selection has
     * filled the list before the test reads it.
     */
    private static AppointmentSchedulerExample start() {
        AppointmentSchedulerExample activity = Robolectric.buildActivity(AppointmentSchedulerExample.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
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
     * Calendar rolls over month ends. For example, today the 30th of a 30-day month plus 2 days
     * gives "2".
     */
    private static String dayOfMonth(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysFromToday);
        return String.valueOf(day.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void exampleListsTheDaysSlotsAndConfirmsThePickedOne() {
        AppointmentSchedulerExample activity = start();
        RecyclerView list = activity.findViewById(Ids.list);
        View confirm = activity.findViewById(Ids.submitButton);
        // The first day with slots is picked at start: tomorrow's two slots.
        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(confirm.isEnabled());

        // Taps the day two days out in the week view. The idle lets the list rebind to that day's
        // single slot.
        find(activity.findViewById(Ids.weekView), dayOfMonth(2)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        View row = find(list, "Follow-up");
        // Climbs to the RecyclerView's direct child, the row's item view, which is the view that
        // holds the click listener.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        assertTrue(confirm.isEnabled());

        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming hands the picked slot, with id "c", to the host, closes the scheduler, and
        // removes its fragment.
        assertEquals("c", activity.confirmed.getId());
        assertTrue(activity.closed);
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void avatarClosesWithoutSlotAndOnlySlotListsAreTaken() throws Exception {
        AppointmentSchedulerExample activity = start();
        activity.findViewById(Ids.avatar).performClick();
        assertTrue(activity.closed);
        assertNull(activity.confirmed);

        // Each JSON must be refused with IllegalArgumentException: a lowercase type, no type at
        // all, and no slots. The first case shows that the type is matched case-sensitively.
        for (String json : new String[] {"{\"type\":\"scheduleslotlist\",\"slots\":[]}", "{\"slots\":[]}", "{\"type\":\"scheduleSlotList\"}"}) {
            assertThrows(IllegalArgumentException.class, () -> AppointmentSchedulerFactory.Companion.create(
                    RuntimeEnvironment.getApplication(), new JSONObject(json), activity));
        }
    }

    @Test
    public void closingAfterAResumeRestoresTheHostsOwnOrientation() {
        ActivityController<AppointmentSchedulerExample> controller = Robolectric.buildActivity(AppointmentSchedulerExample.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AppointmentSchedulerExample activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Simulates a return from the background before closing. The orientation the scheduler
        // forced must still be undone afterwards.
        controller.pause().stop().restart().start().resume(); // back from the background
        activity.findViewById(Ids.avatar).performClick();
        // While the scheduler is shown, the host is held in portrait; after closing, the host is
        // back to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void onlyTheLastClickedRowStaysHighlightedAfterTheSelectedRowIsRebound() {
        RecyclerView list = start().findViewById(Ids.list);
        AppointmentListAdapter adapter = (AppointmentListAdapter) list.getAdapter();
        // Holders are created and bound by hand to mimic recycling: view type 0, positions 0 and
        // 1.
        AppointmentViewHolder first = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(first, 0);
        first.itemView.performClick();
        // The selected row scrolls off: its holder is recycled for the other row, and the
        // selected row comes back in another holder.
        adapter.onViewRecycled(first);
        adapter.onBindViewHolder(first, 1);
        AppointmentViewHolder second = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(second, 0);
        // The highlight follows the selected position rather than the holder, so the new holder
        // bound to position 0 is highlighted.
        assertTrue(second.isHighlighted());

        first.itemView.performClick();
        assertTrue(first.isHighlighted());
        // A click on the other row moves the highlight, so the earlier holder loses it.
        assertFalse(second.isHighlighted());
    }
}
