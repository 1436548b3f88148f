/*
 * Tells a ListAdapter's DiffUtil how to match AppointmentItem rows between two lists: rows with
 * equal ids are treated as the same row, and that row is rebound only when the whole items are
 * unequal by equals.
 */
package com.evdedex.lpappointmentscheduler.adapter;

import androidx.recyclerview.widget.DiffUtil;

import com.evdedex.lpappointmentscheduler.model.AppointmentItem;

import kotlin.jvm.internal.Intrinsics;

public final class AppointmentDiffCallback extends DiffUtil.ItemCallback<AppointmentItem> {
  // Compares the whole items.
  @Override
  public boolean areContentsTheSame(AppointmentItem oldItem, AppointmentItem newItem) {
    Intrinsics.checkNotNullParameter(oldItem, "oldItem");
    Intrinsics.checkNotNullParameter(newItem, "newItem");
    return Intrinsics.areEqual(oldItem, newItem);
  }

  // Compares the items by their ids.
  @Override
  public boolean areItemsTheSame(AppointmentItem oldItem, AppointmentItem newItem) {
    Intrinsics.checkNotNullParameter(oldItem, "oldItem");
    Intrinsics.checkNotNullParameter(newItem, "newItem");
    // Intrinsics.areEqual is null-safe, so two items whose ids are both null count as the same
    // row.
    return Intrinsics.areEqual(oldItem.getId(), newItem.getId());
  }
}
