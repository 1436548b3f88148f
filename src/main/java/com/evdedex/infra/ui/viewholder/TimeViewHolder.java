/*
 * Message holder whose setTimestamp also shows the formatted time in the timestamp view and keeps
 * that string in timeText.
 */
package com.evdedex.infra.ui.viewholder;

import android.view.View;
import android.widget.TextView;

import com.heapanalytics.android.internal.HeapInternal;
import com.evdedex.infra.ui.ViewIds;

public abstract class TimeViewHolder extends MessageViewHolder {
    protected TextView timeView;
    protected String timeText;
    public TimeViewHolder(View v) {
        super(v);
        timeView = v.findViewById(ViewIds.timestamp);

    }

    @Override
    public void setTimestamp(long timestamp) {
        // Stores the raw value in the base class before it is formatted.
        super.setTimestamp(timestamp);
        String timeToSet = formatTimestamp(timestamp);
        HeapInternal.suppress_android_widget_TextView_setText(timeView, timeToSet);
        timeText = timeToSet;
    }
}
