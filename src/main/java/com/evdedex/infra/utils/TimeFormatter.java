package com.evdedex.infra.utils;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats times and dates with a pattern, or, when the pattern is empty, in the locale's
 * java.text.DateFormat style (SHORT = 3, LONG = 1).
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String formatTime(String format, int style, long time) {
        DateFormat formatter = TextUtils.isEmpty(format) ? DateFormat.getTimeInstance(style) : new SimpleDateFormat(format, Locale.getDefault());
        return formatter.format(new Date(time));
    }

    public static String formatDate(String format, int style, long time) {
        DateFormat formatter = TextUtils.isEmpty(format) ? DateFormat.getDateInstance(style) : new SimpleDateFormat(format, Locale.getDefault());
        return formatter.format(new Date(time));
    }

    public static boolean isYesterday(long time) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -1);
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return day.get(Calendar.YEAR) == then.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }
}
