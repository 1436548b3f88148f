/*
 * Shows the end of the off-hours period in a TextView and hides the text automatically when that
 * time is reached. The intent carries the end timestamp (-1 for no off hours) and a flag saying
 * the end time changed. The message is worded for today, tomorrow or a later day, using format
 * strings from resources. A single cached Runnable posted on a Handler does the delayed hide, so a
 * new end time or hide() can cancel the pending one.
 */
package com.evdedex.infra.messaging_ui.uicomponents.inlinenotice;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.heapanalytics.android.internal.HeapInternal;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.messaging_ui.StringResources;
import com.evdedex.infra.utils.TimeFormatter;

import java.text.DateFormat;

/**
 * Inline off hours message, hidden again when the off hours period ends.
 */
public class OffHoursNotice implements InlineNotice {

    private final static String TAG = "OffHoursNotice";

    private Runnable hideRunnable = null;

    private final String fullFormat;
    private final String todayFormat;
    private final String tomorrowFormat;
    private String timeZone;
    private final String timeFormat;
    private final String dayFormat;
    private TextView messageView;
    private Handler handler;

    public OffHoursNotice(Resources resources, TextView view) {
        fullFormat = resources.getString(StringResources.offHoursFullFormat);
        todayFormat = resources.getString(StringResources.offHoursTodayFormat);
        tomorrowFormat = resources.getString(StringResources.offHoursTomorrowFormat);
        timeZone = resources.getString(StringResources.offHoursTimeZone);
        timeFormat = resources.getString(StringResources.offHoursTimeFormat);
        dayFormat = resources.getString(StringResources.offHoursDayFormat);
        messageView = view;
        // new Handler() binds to the Looper of the constructing thread, so the constructor needs a
        // thread with a Looper, and the delayed hide runs on that thread.
        handler = new Handler();
    }

    /**
     * Returns the same instance on every call. removeCallbacks matches by identity, so a fresh
     * lambda would not cancel the one already posted.
     */
    private Runnable getHideRunnable() {
        if (hideRunnable == null) {
            hideRunnable = () -> hideView();
        }
        return hideRunnable;
    }

    private void hideView() {
        if (messageView != null) {
            messageView.setVisibility(View.GONE);
        }
    }

    /**
     * An end time later today gives todayFormat with the time, and tomorrow gives tomorrowFormat
     * with the time. Anything else gives fullFormat with the long date, then the time. Times use
     * the configured timeZone, but the date is formatted without it.
     */
    private String buildMessage(final long timestamp) {
        if (TimeFormatter.isToday(timestamp)) {
            String time = TimeFormatter.formatTime(timeFormat, DateFormat.SHORT, timestamp, timeZone);
            return String.format(todayFormat, time);
        }

        if (TimeFormatter.isTomorrow(timestamp)) {
            String time = TimeFormatter.formatTime(timeFormat, DateFormat.SHORT, timestamp, timeZone);
            return String.format(tomorrowFormat, time);
        }

        String day = TimeFormatter.formatDate(dayFormat, DateFormat.LONG, timestamp);
        String time = TimeFormatter.formatTime(timeFormat, DateFormat.SHORT, timestamp, timeZone);
        return String.format(fullFormat, day, time);
    }

    private void showUntil(final long untilTimestamp, boolean reShow) {
        if (untilTimestamp == -1) {
            // no off hours, hide the message
            if (messageView!= null && messageView.getVisibility() == View.VISIBLE) {
                messageView.setVisibility(View.GONE);
            }
            return;
        }

        // When the text is already visible and the end time has not changed, the current text and
        // the pending hide are both kept.
        if (messageView != null && messageView.getVisibility() == View.VISIBLE && !reShow) {
            // no need to update visible view
            return;
        }

        String message = buildMessage(untilTimestamp);
        Logger.INSTANCE.debug(TAG, "show off hours message: " + message + ", reShow = " + reShow);
        // For example, an end time two hours ahead gives 7,200,000 ms. Integer.MAX_VALUE ms is
        // about 24.8 days.
        long toShowInMillis = (untilTimestamp - System.currentTimeMillis());
        if (toShowInMillis > Integer.MAX_VALUE) {
            // Delays longer than Integer.MAX_VALUE are replaced by Snackbar.LENGTH_INDEFINITE
            // and the message then stays until it is hidden.
            toShowInMillis = Snackbar.LENGTH_INDEFINITE;
        }
        HeapInternal.suppress_android_widget_TextView_setText(messageView, message);
        messageView.setVisibility(View.VISIBLE);
        // A hide still pending for an earlier end time goes: the new end time decides.
        handler.removeCallbacks(getHideRunnable());
        // An end time already in the past gives a negative delay, which the Handler treats as
        // zero, so the text hides at once.
        if (toShowInMillis != Snackbar.LENGTH_INDEFINITE) {
            handler.postDelayed(getHideRunnable(), toShowInMillis);
        }
    }

    @Override
    public void hide() {
        // Also cancels any pending delayed hide, so it cannot fire later.
        handler.removeCallbacks(getHideRunnable());
        messageView.setVisibility(View.GONE);
    }

    @Override
    public void show(Context context, Intent intent) {
        // Missing extras default to -1, which hides the text, and to false, which means no forced
        // redraw.
        long delayTillWhen = intent.getLongExtra("DELAY_TILL_WHEN", -1);
        boolean reShow = intent.getBooleanExtra("DELAY_TILL_WHEN_CHANGED", false);
        showUntil(delayTillWhen, reShow);
    }
}
