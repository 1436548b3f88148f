/*
 * Formats millisecond timestamps as time or date strings and tests which calendar day they fall
 * on. It builds a new formatter on every call, because DateFormat instances are not thread-safe
 * and so cannot be shared.
 */
package com.evdedex.infra.utils;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats times and dates with a pattern, or, when the pattern is empty, in the locale's
 * java.text.DateFormat style (SHORT = 3, LONG = 1).
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String formatTime(String format, int style, long time) {
        return formatTime(format, style, time, "");
    }

    /** The time in the time zone of that id; an empty id is the device's zone. */
    public static String formatTime(String format, int style, long time, String timeZone) {
        // An empty format uses DateFormat.getTimeInstance(style) in the default locale. A
        // non-empty format uses SimpleDateFormat and ignores style. An unknown zone id falls back
        // to GMT.
        DateFormat formatter = TextUtils.isEmpty(format) ? DateFormat.getTimeInstance(style) : new SimpleDateFormat(format, Locale.getDefault());
        if (!TextUtils.isEmpty(timeZone)) {
            formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return formatter.format(new Date(time));
    }

    public static String formatDate(String format, int style, long time) {
        // Dates are formatted in the device's default time zone, since no zone is set here.
        DateFormat formatter = TextUtils.isEmpty(format) ? DateFormat.getDateInstance(style) : new SimpleDateFormat(format, Locale.getDefault());
        return formatter.format(new Date(time));
    }

    public static boolean isYesterday(long time) {
        return isDaysFromToday(time, -1);
    }

    public static boolean isToday(long time) {
        return isDaysFromToday(time, 0);
    }

    public static boolean isTomorrow(long time) {
        return isDaysFromToday(time, 1);
    }

    /** The time falls on the day that many days from today (negative: before). */
    private static boolean isDaysFromToday(long time, int days) {
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls over into the previous or next year, so days -1 on a year's first day
        // lands on the last day of the year before. Comparing YEAR as well as DAY_OF_YEAR stops
        // the same day number in another year from matching.
        day.add(Calendar.DAY_OF_YEAR, days);
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return day.get(Calendar.YEAR) == then.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }
}
