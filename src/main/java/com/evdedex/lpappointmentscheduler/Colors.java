/*
 * Names the appointment scheduler's colour resources with short names. Each value is a resource
 * id, not a colour, and must be resolved through a Context before it is drawn.
 */
package com.evdedex.lpappointmentscheduler;

/**
 * Colours of the slot rows and the day cells.
 */
public final class Colors {
    public static final int selectedBackground = R.color.lp_appointment_selected_background;
    public static final int selectedText = R.color.lp_appointment_selected_text;
    public static final int selectedTime = R.color.lp_appointment_selected_time;
    public static final int background = R.color.lp_appointment_background;
    public static final int text = R.color.lp_appointment_text;
    public static final int time = R.color.lp_appointment_time;
    public static final int defaultText = R.color.lp_appointment_default_text;
}
