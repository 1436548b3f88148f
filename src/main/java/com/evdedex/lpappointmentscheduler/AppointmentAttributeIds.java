package com.evdedex.lpappointmentscheduler;

public final class AppointmentAttributeIds {
    /**
     * A one-element array, and the index of its font attribute in it.
     */
    public static final int[] attributeIds = {R.attr.customFont};
    public static final int customFontIndex = 0;
}
