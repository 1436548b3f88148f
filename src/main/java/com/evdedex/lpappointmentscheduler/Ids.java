/*
 * Gives short names to the view ids used in the appointment scheduler's layouts. Each field holds
 * the R.id value of the same name, so code can write Ids.list or Ids.submitButton where it would
 * write the R.id entry. An id has to exist in a layout that is actually inflated for findViewById
 * to find that view; otherwise the lookup returns null.
 */
package com.evdedex.lpappointmentscheduler;

/**
 * View ids of the scheduler's layouts.
 */
public final class Ids {
    public static final int appointmentDescription = R.id.appointmentDescription;
    public static final int appointmentImage = R.id.appointmentImage;
    public static final int appointmentTime = R.id.appointmentTime;
    public static final int appointmentTitle = R.id.appointmentTitle;
    public static final int flow = R.id.flow;
    public static final int list = R.id.list;
    public static final int content = R.id.content;
    public static final int weekView = R.id.weekView;
    public static final int submitButton = R.id.submitButton;
    public static final int avatar = R.id.avatar;
    public static final int divider = R.id.divider;
    public static final int headerText = R.id.headerText;
    public static final int emptyText = R.id.emptyText;
    public static final int footerText = R.id.footerText;
    public static final int weekDayView = R.id.weekDayView;
    public static final int weekDays = R.id.weekDays;
    public static final int weekDaysViewPager = R.id.weekDaysViewPager;
}
