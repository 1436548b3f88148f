/*
 * Parses the slot list JSON into sorted slots grouped by day and week, and holds the state the
 * scheduler screen shares: the selected day, written by the week pager, and the selected item,
 * which is forwarded to one selection listener. A parcel carries only the raw JSON and the title;
 * unparcelling runs the same parse again, so the weeks come back but the selection starts over.
 */
package com.evdedex.lpappointmentscheduler.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.evdedex.lpappointmentscheduler.AppointmentSchedulerListener;
import com.evdedex.lpappointmentscheduler.AppointmentSelectionListener;
import com.evdedex.lpappointmentscheduler.R;
import com.evdedex.lpappointmentscheduler.util.DateFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The scheduler's input, parsed from the slot list JSON:
 * {"type":"scheduleSlotList", "title":..., "hideDetails":false, "hideImage":false,
 * "slots":[{"id":..., "title":..., "description":..., "imageUrl":..., "start":seconds, "end":seconds}]}.
 * Slots are grouped into the weeks from the first slot's week to the last slot's. It also holds what
 * the user has picked; the listener does not travel in a parcel.
 */
public final class AppointmentInfo implements Parcelable {
    /**
     * Kept as text so writeToParcel can hand it on and createFromParcel can parse it again.
     */
    private final String json;
    private final String title;
    private final boolean hideDetails;
    private final boolean hideImage;
    private final List<AppointmentWeek> visibleWeeks = new ArrayList<>();
    private final AppointmentSchedulerListener listener;
    private AppointmentSelectionListener selectionListener;
    private AppointmentDay selectedDay;
    private AppointmentItem selectedItem;

    public AppointmentInfo(Context context, JSONObject json, AppointmentSchedulerListener listener) throws JSONException {
        // The title falls back to the scheduler's title string when the JSON has none.
        this(json, json.optString("title", context.getString(R.string.lp_appointment_title)), listener);
    }

    private AppointmentInfo(JSONObject json, String title, AppointmentSchedulerListener listener) throws JSONException {
        this.json = json.toString();
        this.title = title;
        this.listener = listener;
        hideDetails = json.optBoolean("hideDetails");
        hideImage = json.optBoolean("hideImage");
        // slots is required; without it the constructor throws JSONException.
        JSONArray slots = json.getJSONArray("slots");
        List<AppointmentItem> items = new ArrayList<>();
        for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            // id and start must be present or this throws; a missing title becomes an empty
            // string, a missing description or image null, and a missing end 0.
            items.add(new AppointmentItem(slot.getString("id"), slot.optString("title"), slot.optString("description", null),
                    slot.getLong("start"), slot.optLong("end"), slot.optString("imageUrl", null)));
        }
        // Ascending start order makes the first and last items bound the weeks and leaves each
        // day's slots in start order; the sort is stable, so equal starts keep their JSON order.
        Collections.sort(items, Comparator.comparingLong(AppointmentItem::getStartTime));
        if (!items.isEmpty()) {
            // Steps back from the first slot's day to the locale's first day of the week; a
            // Wednesday slot in a Sunday-first locale goes back three days.
            Calendar day = dayOf(items.get(0).getStartTime());
            while (day.get(Calendar.DAY_OF_WEEK) != day.getFirstDayOfWeek()) {
                day.add(Calendar.DATE, -1);
            }
            Calendar last = dayOf(items.get(items.size() - 1).getStartTime());
            // Whole weeks are built until one passes the last slot's day: with the first week
            // starting on day 1 and the last slot on day 9, days 1 to 7 and 8 to 14 are built,
            // then day reaches 15, after 9, and the loop ends.
            while (!day.after(last)) {
                List<AppointmentDay> days = new ArrayList<>();
                // The for header advances day, so after seven steps it sits on the next week's
                // first day for the outer test.
                for (int i = 0; i < 7; i++, day.add(Calendar.DATE, 1)) {
                    List<AppointmentItem> daySlots = new ArrayList<>();
                    // Every item is checked against every day, so each slot lands on the day it
                    // starts on.
                    for (AppointmentItem item : items) {
                        if (DateFormatter.isSameDay(day, dayOf(item.getStartTime()))) {
                            daySlots.add(item);
                        }
                    }
                    AppointmentDay appointmentDay = new AppointmentDay((Calendar) day.clone(), daySlots);
                    // The first day with slots becomes the initial selection, which is the first
                    // slot's day; with no slots there are no weeks and it stays null.
                    if (selectedDay == null && !daySlots.isEmpty()) {
                        selectedDay = appointmentDay;
                    }
                    days.add(appointmentDay);
                }
                visibleWeeks.add(new AppointmentWeek(days));
            }
        }
    }

    /**
     * Epoch seconds to a calendar at local midnight of that day, in the default time zone.
     */
    private static Calendar dayOf(long seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public String getTitle() {
        return title;
    }

    public AppointmentSchedulerListener getListener() {
        return listener;
    }

    public AppointmentSchedulerListener getImageLoader() {
        return listener;
    }

    public boolean shouldHideDetails() {
        return hideDetails;
    }

    public boolean shouldHideImage() {
        return hideImage;
    }

    public List<AppointmentWeek> getVisibleWeeks() {
        return visibleWeeks;
    }

    /**
     * The day whose slots are listed: at first the first day that has slots.
     */
    public AppointmentDay getSelectedDay() {
        return selectedDay;
    }

    public void setSelectedDay(AppointmentDay day) {
        selectedDay = day;
    }

    public AppointmentItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * Also tells the selection listener, so a null item reaches it too.
     */
    public void setSelectedItem(AppointmentItem item) {
        selectedItem = item;
        if (selectionListener != null) {
            selectionListener.onSlotSelected(item);
        }
    }

    public void setSelectionListener(AppointmentSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Order matters: createFromParcel reads the JSON first, then the title.
        parcel.writeString(json);
        parcel.writeString(title);
    }

    public static final Creator<AppointmentInfo> CREATOR = new Creator<AppointmentInfo>() {
        @Override
        public AppointmentInfo createFromParcel(Parcel parcel) {
            try {
                // Java evaluates arguments left to right, so the JSON string is read before the
                // title, matching writeToParcel; the listener is null, the selected day is again
                // the first with slots and the selected item is null.
                return new AppointmentInfo(new JSONObject(parcel.readString()), parcel.readString(), null);
            } catch (JSONException e) {
                // createFromParcel cannot throw a checked exception, so a parse failure is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AppointmentInfo[] newArray(int size) {
            return new AppointmentInfo[size];
        }
    };
}
