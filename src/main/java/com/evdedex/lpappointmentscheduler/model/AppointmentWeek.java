/*
 * Wraps one week's list of days as built by the info, returned as given without copying.
 */
package com.evdedex.lpappointmentscheduler.model;

import java.util.List;

/**
 * Seven days from the locale's first day of the week.
 */
public final class AppointmentWeek {
    private final List<AppointmentDay> days;

    public AppointmentWeek(List<AppointmentDay> days) {
        this.days = days;
    }

    public List<AppointmentDay> getDays() {
        return days;
    }
}
