/*
 * Holds one named int constant so callers use the name rather than the literal.
 */
package com.evdedex.lpappointmentscheduler;

public final class AppointmentLayoutIds {
    public static final int isRtl = 2131034140;
}
