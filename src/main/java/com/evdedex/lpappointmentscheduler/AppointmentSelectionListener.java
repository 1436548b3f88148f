package com.evdedex.lpappointmentscheduler;

import com.evdedex.lpappointmentscheduler.model.AppointmentItem;

/**
 * Notified when the user selects an appointment slot.
 */
public interface AppointmentSelectionListener {
    /**
     * Called with the slot the user selected in the list of appointment items.
     *
     * @param item Selected Appointment Slot
     */
    void onSlotSelected(AppointmentItem item);
}
