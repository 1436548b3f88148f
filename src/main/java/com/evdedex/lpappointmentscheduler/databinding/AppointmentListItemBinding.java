/*
 * Inflates the appointment row layout and finds its required child views by id, giving the
 * adapter's holder direct fields for the description, image, time and title views. bind fails at
 * once, naming the view, if any required view is absent.
 */
package com.evdedex.lpappointmentscheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.evdedex.lpappointmentscheduler.Ids;
import com.evdedex.lpappointmentscheduler.LayoutIds;

public final class AppointmentListItemBinding {
  public final com.evdedex.lpappointmentscheduler.views.CustomTextView description;

  public final ImageView image;

  public final com.evdedex.lpappointmentscheduler.views.CustomTextView time;

  public final com.evdedex.lpappointmentscheduler.views.CustomTextView title;

  private final ConstraintLayout root;

  private AppointmentListItemBinding(ConstraintLayout rootView, com.evdedex.lpappointmentscheduler.views.CustomTextView description, ImageView image, com.evdedex.lpappointmentscheduler.views.CustomTextView time, com.evdedex.lpappointmentscheduler.views.CustomTextView title, ConstraintLayout layout, Flow flow) {
    this.root = rootView;
    this.description = description;
    this.image = image;
    this.time = time;
    this.title = title;
  }

  public ConstraintLayout getRoot() {
    return this.root;
  }

  public static AppointmentListItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached so a parent only supplies layout parameters; adding it afterwards
    // requires a non-null parent.
    View root = inflater.inflate(LayoutIds.appointmentListItem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static AppointmentListItemBinding bind(View rootView) {
    int id;
    // Views are looked up one by one and id is set before each lookup, so when a lookup returns
    // null control falls out of this block with id still naming the view that was missing.
    missingId: {
      id = Ids.appointmentDescription;
      com.evdedex.lpappointmentscheduler.views.CustomTextView description = rootView.findViewById(id);
      if (description != null) {
        id = Ids.appointmentImage;
        ImageView image = rootView.findViewById(id);
        if (image != null) {
          id = Ids.appointmentTime;
          com.evdedex.lpappointmentscheduler.views.CustomTextView time = rootView.findViewById(id);
          if (time != null) {
            id = Ids.appointmentTitle;
            com.evdedex.lpappointmentscheduler.views.CustomTextView title = rootView.findViewById(id);
            if (title != null) {
              // The root must be a ConstraintLayout or this cast throws, and the flow helper must
              // also be found before the binding is built.
              ConstraintLayout layout = (ConstraintLayout) rootView;
              id = Ids.flow;
              Flow flow = rootView.findViewById(id);
              if (flow != null) {
                return new AppointmentListItemBinding(layout, description, image, time, title, layout, flow);
              }
            }
          }
        }
      }
    }
    // getResourceName turns the missing id into its resource name for the message, so a missing
    // time view is reported by the name of Ids.appointmentTime.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
