/*
 * Callbacks from the scheduler fragment: it calls onClose instead of removing itself, and
 * onAppointmentConfirmed with the selected slot on submit.
 */
package com.evdedex.lpappointmentscheduler;

import android.widget.ImageView;

import com.evdedex.lpappointmentscheduler.model.AppointmentItem;

public interface AppointmentSchedulerListener {

    void onClose();

    void onAppointmentConfirmed(AppointmentItem item);

    void loadImage(ImageView imageView, String url);
}
