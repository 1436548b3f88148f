package com.evdedex.lpappointmentscheduler;

public final class AppointmentAttributeIds {
    /**
     * A one-element array, kept alongside a default value of 0.
     */
    public static final int[] attributeIds = {R.attr.customFont};
    public static final int defaultValue = 0;
}
