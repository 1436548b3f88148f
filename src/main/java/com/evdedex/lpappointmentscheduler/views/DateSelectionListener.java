/*
 * Callback for a chosen appointment day together with the date view that reported it.
 */
package com.evdedex.lpappointmentscheduler.views;

import com.evdedex.lpappointmentscheduler.model.AppointmentDay;

public interface DateSelectionListener {

    void onDateSelected(AppointmentDay date, LPAppointmentDateView dateView);
}
