/*
 * Message holder whose setTimestamp also shows the formatted time in the timestamp view and keeps
 * that string in statusText for later use by subclasses.
 */
package com.evdedex.infra.ui.viewholder;

import android.view.View;
import android.widget.TextView;

import com.heapanalytics.android.internal.HeapInternal;
import com.evdedex.infra.ui.ViewIds;

public abstract class StatusViewHolder extends MessageViewHolder {

    protected TextView statusView;
    protected String statusText;

    public StatusViewHolder(View v) {
        super(v);
        statusView = v.findViewById(ViewIds.timestamp);
    }

    @Override
    public void setTimestamp(long timestamp) {
        // Stores the raw value in the base class before it is formatted.
        super.setTimestamp(timestamp);
        String timeToSet = formatTimestamp(timestamp);
        HeapInternal.suppress_android_widget_TextView_setText(statusView, timeToSet);
        statusText = timeToSet;

    }
}
