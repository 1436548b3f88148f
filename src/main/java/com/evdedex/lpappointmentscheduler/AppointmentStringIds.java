/*
 * Groups four named int constants so callers use the names rather than the literals.
 */
package com.evdedex.lpappointmentscheduler;

public final class AppointmentStringIds {
    public static final int contentDescriptionFormat = 2131820738;
    public static final int headerDateFormat = 2131820744;
    public static final int timeFormat = 2131820745;
    public static final int weekTitleFormat = 2131820746;

}
