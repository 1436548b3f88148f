/*
 * Shows AppointmentItem rows in a RecyclerView and lets the user pick one, keeping the pick in the
 * shared AppointmentInfo. Rows are made by ViewHolderFactory and filled by
 * AppointmentViewHolder.bind, which reads the display flags, image loader and selected item from
 * AppointmentInfo and highlights the row whose item equals that selection. A click unhighlights
 * the holder stored in selectedViewHolder, highlights the clicked one and records both the item
 * and the holder, while onViewRecycled clears a highlight before a holder is reused.
 */
package com.evdedex.lpappointmentscheduler.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ListAdapter;

import com.heapanalytics.android.internal.HeapInternal;
import com.evdedex.lpappointmentscheduler.AppointmentStringIds;
import com.evdedex.lpappointmentscheduler.Colors;
import com.evdedex.lpappointmentscheduler.databinding.AppointmentListItemBinding;
import com.evdedex.lpappointmentscheduler.model.AppointmentInfo;
import com.evdedex.lpappointmentscheduler.model.AppointmentItem;
import com.evdedex.lpappointmentscheduler.util.DateFormatter;
import com.evdedex.lpappointmentscheduler.views.CustomTextView;

import kotlin.jvm.internal.Intrinsics;

public final class AppointmentListAdapter extends ListAdapter<AppointmentItem, AppointmentListAdapter.AppointmentViewHolder> {
  /**
   * Shared with every holder's bind; its selected item outlives list replacement and decides which
   * row is highlighted.
   */
  private final AppointmentInfo appointmentInfo;
  /**
   * Null until the first highlighted bind or click; code that may run before that must test the
   * field, since the getter throws while it is null.
   */
  public AppointmentViewHolder selectedViewHolder;

  public AppointmentListAdapter(AppointmentInfo lpAppointmentInfo) {
    super(new AppointmentDiffCallback());
    this.appointmentInfo = lpAppointmentInfo;
  }

  /**
   * Returns the holder last recorded as selected, throwing Kotlin's uninitialized-property
   * exception if none has been set yet.
   */
  public final AppointmentViewHolder getSelectedViewHolder() {
    AppointmentViewHolder holder = selectedViewHolder;
    if (holder == null) {
      Intrinsics.throwUninitializedPropertyAccessException("selectedViewHolder");
    }

    return holder;
  }

  public final void setSelectedViewHolder(AppointmentViewHolder holder) {
    Intrinsics.checkNotNullParameter(holder, "<set-?>");
    selectedViewHolder = holder;
  }

  /**
   * Replaces the rows at once: a null list first, so the new one is taken without a background diff.
   */
  public final void setItems(java.util.List<AppointmentItem> items) {
    submitList(null);
    // With the current list now null, the whole new list is taken in, so every visible row is
    // bound again and its highlight is worked out afresh from AppointmentInfo.
    submitList(items);
  }

  @Override
  public AppointmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Intrinsics.checkNotNullParameter(parent, "parent");
    // The view type is not consulted, as every row uses the same layout.
    return AppointmentViewHolder.FACTORY.create(parent);
  }

  @Override
  public void onBindViewHolder(AppointmentViewHolder holder, int position) {
    Intrinsics.checkNotNullParameter(holder, "holder");
    // The item and holder are captured by the click listener below, so the listener is replaced on
    // every bind to point at the row's current item.
    final AppointmentItem item = this.getItem(position);
    Intrinsics.checkNotNullExpressionValue(item, "item");
    holder.bind(item, this.appointmentInfo);
    // A row highlighted again by bind is now the selected row's holder.
    if (holder.isHighlighted()) {
      this.setSelectedViewHolder(holder);
    }
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
        // The field is read directly rather than through the getter, which would throw before any
        // row had been selected.
        if (AppointmentListAdapter.this.selectedViewHolder != null) {
          AppointmentListAdapter.this.getSelectedViewHolder().unhighlight();
        }

        // The old holder is unhighlighted before this one is highlighted, so clicking the row that
        // is already selected leaves it highlighted.
        holder.highlight();
        // Storing the item in AppointmentInfo lets bind highlight this row again after it scrolls
        // away and is bound to a different holder.
        AppointmentListAdapter.this.appointmentInfo.setSelectedItem(item);
        AppointmentListAdapter.this.setSelectedViewHolder(holder);
      }
    });
  }

  @Override
  public void onViewRecycled(AppointmentViewHolder holder) {
    Intrinsics.checkNotNullParameter(holder, "holder");
    // bind only ever turns highlighting on, so without this reset a reused holder would carry the
    // previous row's selected colors into its next item.
    if (holder.isHighlighted()) {
      holder.unhighlight();
    }

  }

  /**
   * Holds one row's binding and a highlighted flag that mirrors which color set the row is
   * showing.
   */
  public static final class AppointmentViewHolder extends RecyclerView.ViewHolder {
    private boolean highlighted;
    private final AppointmentListItemBinding binding;
    public static final ViewHolderFactory FACTORY = new ViewHolderFactory();

    private AppointmentViewHolder(AppointmentListItemBinding binding) {
      super(binding.getRoot());
      this.binding = binding;
    }

    public final boolean isHighlighted() {
      return this.highlighted;
    }

    /**
     * Fills the row in order: title and description or neither, the time range, the vertical
     * centering of the time, the image, and last the highlight when the item equals
     * AppointmentInfo's selected item.
     */
    public final void bind(AppointmentItem item, AppointmentInfo appointmentInfo) {
      Intrinsics.checkNotNullParameter(item, "item");
      Intrinsics.checkNotNullParameter(appointmentInfo, "lpAppointmentInfo");
      AppointmentItem selectedItem = appointmentInfo.getSelectedItem();
      TextView textView;
      if (appointmentInfo.shouldHideDetails()) {
        textView = this.binding.title;
        Intrinsics.checkNotNullExpressionValue(textView, "binding.appointmentTitle");
        textView.setVisibility(View.GONE);
        textView = this.binding.description;
        Intrinsics.checkNotNullExpressionValue(textView, "binding.appointmentDescription");
        textView.setVisibility(View.GONE);
      } else {
        CustomTextView customTextView = this.binding.title;
        Intrinsics.checkNotNullExpressionValue(customTextView, "binding.appointmentTitle");
        HeapInternal.suppress_android_widget_TextView_setText(customTextView, String.valueOf(item.getTitle()));
        CharSequence description = item.getDescription();
        boolean descriptionEmpty;
        // A null or zero-length description counts as empty and hides the view; for example ""
        // gives GONE, while "Room 2" is set and made VISIBLE.
        if (description != null && description.length() != 0) {
          descriptionEmpty = false;
        } else {
          descriptionEmpty = true;
        }

        if (!descriptionEmpty) {
          customTextView = this.binding.description;
          Intrinsics.checkNotNullExpressionValue(customTextView, "binding.appointmentDescription");
          HeapInternal.suppress_android_widget_TextView_setText(customTextView, item.getDescription().toString());
          customTextView.setVisibility(View.VISIBLE);
        } else {
          textView = this.binding.description;
          Intrinsics.checkNotNullExpressionValue(textView, "binding.appointmentDescription");
          textView.setVisibility(View.GONE);
        }
      }

      View itemView = this.itemView;
      Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
      // The time pattern comes from a string resource and is used for both the start and the end
      // time.
      String timeFormat = itemView.getContext().getString(AppointmentStringIds.timeFormat);
      StringBuilder builder = new StringBuilder();
      DateFormatter formatter = DateFormatter.instance;
      long timestamp = item.getStartTime();
      Intrinsics.checkNotNullExpressionValue(timeFormat, "timeFormat");
      View startItemView = this.itemView;
      Intrinsics.checkNotNullExpressionValue(startItemView, "itemView");
      Context startContext = startItemView.getContext();
      Intrinsics.checkNotNullExpressionValue(startContext, "itemView.context");
      StringBuilder timeBuilder = builder.append(formatter.formatTime(timestamp, timeFormat, startContext));
      String endTimeText;
      StringBuilder time;
      // An end time of 0 or less means there is none: endTime 0 appends "" so the text is the
      // start time alone, while a positive end time gives "<start> - <end>".
      if (item.getEndTime() > 0L) {
        timestamp = item.getEndTime();
        View endItemView = this.itemView;
        Intrinsics.checkNotNullExpressionValue(endItemView, "itemView");
        Context endContext = endItemView.getContext();
        Intrinsics.checkNotNullExpressionValue(endContext, "itemView.context");
        endTimeText = " - " + DateFormatter.instance.formatTime(timestamp, timeFormat, endContext);
      } else {
        endTimeText = "";
      }

      time = timeBuilder.append(endTimeText);
      textView = this.binding.time;
      Intrinsics.checkNotNullExpressionValue(textView, "binding.appointmentTime");
      HeapInternal.suppress_android_widget_TextView_setText(textView, time.toString());
      // With neither details nor image, the time is centered vertically.
      if (appointmentInfo.shouldHideImage() && appointmentInfo.shouldHideDetails()) {
        final androidx.constraintlayout.widget.ConstraintSet set = new androidx.constraintlayout.widget.ConstraintSet();
        // Cloning the root's current constraints first means applyTo changes only the time view's
        // vertical bias and keeps every other constraint.
        set.clone(this.binding.getRoot());
        TextView timeView = this.binding.time;
        Intrinsics.checkNotNullExpressionValue(timeView, "binding.appointmentTime");
        set.setVerticalBias(timeView.getId(), 0.5F);
        set.applyTo(this.binding.getRoot());
      }

      if (appointmentInfo.shouldHideImage()) {
        ImageView imageView = this.binding.image;
        Intrinsics.checkNotNullExpressionValue(imageView, "binding.appointmentImage");
        imageView.setVisibility(View.GONE);
      } else {
        appointmentInfo.getImageLoader().loadImage(this.binding.image, item.getImage());
      }

      // Items are compared with equals, so a new list holding an equal copy of the selected item
      // still highlights its row.
      if (selectedItem != null && Intrinsics.areEqual(selectedItem, item)) {
        this.highlight();
        this.highlighted = true;
      }

    }

    /**
     * Switches the row to the selected colors: selectedBackground for the row, selectedText for
     * title and description, selectedTime for the time, each resolved from the row's context on
     * every call.
     */
    public final void highlight() {
      this.highlighted = true;
      View itemView = this.itemView;
      Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
      itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), Colors.selectedBackground));
      CustomTextView textView = this.binding.title;
      itemView = this.itemView;
      Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
      textView.setTextColor(ContextCompat.getColor(itemView.getContext(), Colors.selectedText));
      textView = this.binding.description;
      itemView = this.itemView;
      Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
      textView.setTextColor(ContextCompat.getColor(itemView.getContext(), Colors.selectedText));
      textView = this.binding.time;
      itemView = this.itemView;
      Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
      textView.setTextColor(ContextCompat.getColor(itemView.getContext(), Colors.selectedTime));
    }

    /**
     * Inverse of highlight: clears the flag and restores the background, text and time colors.
     */
    public final void unhighlight() {
      this.highlighted = false;
      View itemView = this.itemView;
      Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
      itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), Colors.background));
      CustomTextView textView = this.binding.title;
      itemView = this.itemView;
      Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
      textView.setTextColor(ContextCompat.getColor(itemView.getContext(), Colors.text));
      textView = this.binding.description;
      itemView = this.itemView;
      Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
      textView.setTextColor(ContextCompat.getColor(itemView.getContext(), Colors.text));
      textView = this.binding.time;
      itemView = this.itemView;
      Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
      textView.setTextColor(ContextCompat.getColor(itemView.getContext(), Colors.time));
    }

    public static final class ViewHolderFactory {
      private ViewHolderFactory() {

      }

      public final AppointmentListAdapter.AppointmentViewHolder create(ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // The parent is passed so the row gets layout parameters from it, but the view is not
        // attached, because RecyclerView adds row views itself.
        AppointmentListItemBinding binding = AppointmentListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        Intrinsics.checkNotNullExpressionValue(binding, "AppointmentListItemBindi…tInflater, parent, false)");
        return new AppointmentListAdapter.AppointmentViewHolder(binding);
      }
    }
  }
}
