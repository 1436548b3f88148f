/*
 * Gathers the scheduler's layout resource IDs as constants, each the value of its R.layout entry,
 * so other code reaches the layouts through this one class.
 */
package com.evdedex.lpappointmentscheduler;

/**
 * The scheduler's layouts.
 */
public final class LayoutIds {
    public static final int appointmentSchedule = R.layout.appointment_schedule;
    public static final int appointmentListItem = R.layout.appointment_list_item;
    public static final int appointmentHeader = R.layout.appointment_header;
    public static final int appointmentTitle = R.layout.appointment_title;
    public static final int appointmentWeekLayout = R.layout.lp_appointment_week_layout;
    public static final int weekDayLayout = R.layout.lp_appointment_week_day_titles;
}
