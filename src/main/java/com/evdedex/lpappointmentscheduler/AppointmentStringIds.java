package com.evdedex.lpappointmentscheduler;

public final class AppointmentStringIds {
    /**
     * Literal identifiers; lookups using them depend on these exact values.
     */
    public static final int firstStringId = 2131820738;
    public static final int secondStringId = 2131820744;
    public static final int timeFormat = 2131820745;
    public static final int fourthStringId = 2131820746;

}
