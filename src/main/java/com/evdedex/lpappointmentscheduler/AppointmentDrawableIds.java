/*
 * Holds one named int constant so callers use the name rather than the literal.
 */
package com.evdedex.lpappointmentscheduler;

public final class AppointmentDrawableIds {
    public static final int activeDayBackground = 2131230910;
}
