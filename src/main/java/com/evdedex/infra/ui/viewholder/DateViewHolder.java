/*
 * Day separator row. bindDate turns a timestamp into "today", "yesterday" or a short formatted
 * date and writes it into the text view. getText returns null and bindContent does nothing, so
 * this holder carries no message text of its own.
 */
package com.evdedex.infra.ui.viewholder;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.heapanalytics.android.internal.HeapInternal;
import com.evdedex.infra.ui.StringRes;
import com.evdedex.infra.ui.ViewIds;
import com.evdedex.infra.utils.TimeFormatter;

import java.text.DateFormat;

public class DateViewHolder extends BaseMessageViewHolder {


    private TextView dateView;

    public DateViewHolder(View v) {
        super(v);
        // Looks up the same id as the base class's textView, so both fields refer to one view.
        dateView = v.findViewById(ViewIds.text);
    }

    public void bindDate(long timeStamp) {

        String dateToSet;
        // Today is tested first; any other day that is not yesterday gets the formatted date.
        if (DateUtils.isToday(timeStamp)) {
            dateToSet = dateView.getResources().getString(StringRes.today);
        } else if (!TimeFormatter.isYesterday(timeStamp)) {
            dateToSet = TimeFormatter.formatDate(dateView.getResources().getString(StringRes.dateFormat), DateFormat.SHORT, timeStamp);
        } else {
            dateToSet = dateView.getResources().getString(StringRes.yesterday);
        }

        HeapInternal.suppress_android_widget_TextView_setText(dateView, dateToSet);
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public void bindContent() {

    }
}
