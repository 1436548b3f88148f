/*
 * Wraps the inflated appointment header layout, whose root view is itself the LinearLayout exposed
 * as content, so getRoot and content return the same object.
 */
package com.evdedex.lpappointmentscheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evdedex.lpappointmentscheduler.LayoutIds;

public final class AppointmentHeaderBinding {
  private final LinearLayout root;

  public final LinearLayout content;

  private AppointmentHeaderBinding(LinearLayout rootView,
                                   LinearLayout content) {
    this.root = rootView;
    this.content = content;
  }

  public LinearLayout getRoot() {
    return this.root;
  }

  public static AppointmentHeaderBinding inflate(LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a parent and is not
    // attached.
    return inflate(inflater, null, false);
  }

  public static AppointmentHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Always inflated unattached, then added by hand only when asked; attachToParent true requires
    // a non-null parent.
    View root = inflater.inflate(LayoutIds.appointmentHeader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static AppointmentHeaderBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root must be a LinearLayout; any other view type fails this cast with
    // ClassCastException.
    LinearLayout content = (LinearLayout) rootView;

    return new AppointmentHeaderBinding((LinearLayout) rootView, content);
  }
}
