/*
 * Holds one calendar day and the slots that start on it; the slot list is returned as given, not
 * copied, and getDate makes a new Date from the calendar on each call.
 */
package com.evdedex.lpappointmentscheduler.model;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A day of the week pager (its calendar is at midnight) with the slots that start on it.
 */
public final class AppointmentDay {
    private final Calendar calendar;
    private final List<AppointmentItem> slots;

    public AppointmentDay(Calendar calendar, List<AppointmentItem> slots) {
        this.calendar = calendar;
        this.slots = slots;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public Date getDate() {
        return calendar.getTime();
    }

    public List<AppointmentItem> getSlots() {
        return slots;
    }
}
