/*
 * Wraps the appointment title layout, whose root is itself the CustomTextView exposed as text.
 */
package com.evdedex.lpappointmentscheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdedex.lpappointmentscheduler.LayoutIds;

public final class AppointmentTitleBinding {
  public final com.evdedex.lpappointmentscheduler.views.CustomTextView text;

  private AppointmentTitleBinding(com.evdedex.lpappointmentscheduler.views.CustomTextView rootView, com.evdedex.lpappointmentscheduler.views.CustomTextView text) {
    this.text = text;
  }

  public static AppointmentTitleBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached and added by hand only when asked, so attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(LayoutIds.appointmentTitle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static AppointmentTitleBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root must be a CustomTextView, or this cast fails with ClassCastException; a null root
    // has already been rejected above with NullPointerException.
    com.evdedex.lpappointmentscheduler.views.CustomTextView text = (com.evdedex.lpappointmentscheduler.views.CustomTextView) rootView;

    return new AppointmentTitleBinding((com.evdedex.lpappointmentscheduler.views.CustomTextView) rootView, text);
  }
}
