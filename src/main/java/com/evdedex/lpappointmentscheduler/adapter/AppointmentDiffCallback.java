package com.evdedex.lpappointmentscheduler.adapter;

import androidx.recyclerview.widget.h_2;

import com.evdedex.lpappointmentscheduler.model.AppointmentItem;

import j.b0.d.l;

/**
 * Used by AppointmentListAdapter to decide which rows changed. The id check is the looser of the
 * two comparisons.
 */
public final class AppointmentDiffCallback extends h_2.f_2<AppointmentItem> {
  // Compares the whole items.
  @Override
  public boolean a(AppointmentItem oldItem, AppointmentItem newItem) {
    l.f(oldItem, "oldItem");
    l.f(newItem, "newItem");
    return l.a(oldItem, newItem);
  }

  // Compares the items by their ids.
  @Override
  public boolean b(AppointmentItem oldItem, AppointmentItem newItem) {
    l.f(oldItem, "oldItem");
    l.f(newItem, "newItem");
    return l.a(oldItem.getId(), newItem.getId());
  }
}
