/*
 * Inflates the appointment schedule screen and resolves its views by id into public fields for the
 * list, week view, submit button, avatar and the header, empty and footer texts. bind checks ten
 * child views in a fixed order, stops at the first one that is missing and reports it by resource
 * name; the root itself must be a ConstraintLayout.
 */
package com.evdedex.lpappointmentscheduler.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.evdedex.lpappointmentscheduler.Ids;
import com.evdedex.lpappointmentscheduler.LayoutIds;
import com.evdedex.lpappointmentscheduler.views.CustomButton;

public final class AppointmentScheduleBinding {
  public final CustomButton submitButton;

  public final ImageView avatar;

  public final RecyclerView list;

  private final ConstraintLayout root;

  public final com.evdedex.lpappointmentscheduler.views.CustomTextView headerText;

  public final com.evdedex.lpappointmentscheduler.views.CustomTextView emptyText;

  public final com.evdedex.lpappointmentscheduler.views.CustomTextView footerText;

  public final com.evdedex.lpappointmentscheduler.views.LPAppointmentWeekView weekView;

  /**
   * bind passes the same root object as both rootView and layout; the other views arrive in bind's
   * lookup order.
   */
  private AppointmentScheduleBinding(ConstraintLayout rootView, androidx.recyclerview.widget.RecyclerView list,
                                     ConstraintLayout content, ConstraintLayout layout, com.evdedex.lpappointmentscheduler.views.LPAppointmentWeekView weekView,
                                     CustomButton submitButton, ImageView avatar, View view, com.evdedex.lpappointmentscheduler.views.CustomTextView headerText,
                                     com.evdedex.lpappointmentscheduler.views.CustomTextView emptyText, com.evdedex.lpappointmentscheduler.views.CustomTextView footerText,
                                     com.evdedex.lpappointmentscheduler.views.LPAppointmentWeekDayView lpAppointmentWeekDayView) {
    this.root = rootView;
    this.list = list;
    this.weekView = weekView;
    this.submitButton = submitButton;
    this.avatar = avatar;
    this.headerText = headerText;
    this.emptyText = emptyText;
    this.footerText = footerText;
  }

  public ConstraintLayout getRoot() {
    return this.root;
  }

  public static AppointmentScheduleBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                   boolean attachToParent) {
    // Inflated unattached so the parent only supplies layout parameters; when attachToParent is
    // true the view is added by hand, which needs a non-null parent.
    View root = inflater.inflate(LayoutIds.appointmentSchedule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static AppointmentScheduleBinding bind(View rootView) {
    int id;
    // Each lookup sets id first, so a null result falls out of the nested checks with id still
    // holding the id that failed; a missing footer text, for example, leaves id equal to
    // Ids.footerText.
    missingId: {
      id = Ids.list;
      RecyclerView list = rootView.findViewById(id);
      if (list != null) {
        id = Ids.content;
        ConstraintLayout content = rootView.findViewById(id);
        if (content != null) {
          // This cast comes before the remaining lookups, so a root of another view type fails
          // here with ClassCastException rather than with the missing-view error.
          ConstraintLayout root = (ConstraintLayout) rootView;
          id = Ids.weekView;
          com.evdedex.lpappointmentscheduler.views.LPAppointmentWeekView weekView = rootView.findViewById(id);
          if (weekView != null) {
            id = Ids.submitButton;
            CustomButton submitButton = rootView.findViewById(id);
            if (submitButton != null) {
              id = Ids.avatar;
              ImageView avatar = rootView.findViewById(id);
              if (avatar != null) {
                id = Ids.divider;
                View divider = rootView.findViewById(id);
                if (divider != null) {
                  id = Ids.headerText;
                  com.evdedex.lpappointmentscheduler.views.CustomTextView headerText = rootView.findViewById(id);
                  if (headerText != null) {
                    id = Ids.emptyText;
                    com.evdedex.lpappointmentscheduler.views.CustomTextView emptyText = rootView.findViewById(id);
                    if (emptyText != null) {
                      id = Ids.footerText;
                      com.evdedex.lpappointmentscheduler.views.CustomTextView footerText = rootView.findViewById(id);
                      if (footerText != null) {
                        id = Ids.weekDayView;
                        com.evdedex.lpappointmentscheduler.views.LPAppointmentWeekDayView weekDayView = rootView.findViewById(id);
                        if (weekDayView != null) {
                          return new AppointmentScheduleBinding(root, list, content, root, weekView, submitButton, avatar, divider, headerText, emptyText, footerText, weekDayView);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // Reached only when a lookup returned null; the resource name of the failed id makes the
    // message name the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
