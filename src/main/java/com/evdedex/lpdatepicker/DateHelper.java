/*
 * Locale-aware date formatting helpers for a date picker, exposed through one shared instance.
 * Every formatter takes its locale from the context's current configuration via getLocale, so
 * output follows the device language. The range method reuses getMonthNames and indexes into it by
 * zero-based Calendar month number.
 */
package com.evdedex.lpdatepicker;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class DateHelper {

    public static final DateHelper instance = new DateHelper();

    private DateHelper() {
    }

    public final Calendar toCalendar(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    public final String formatDate(Calendar calendar, String dateFormat,
                                   Context context) {
        // A new SimpleDateFormat is built per call with the context locale.
        return new SimpleDateFormat(dateFormat, getLocale(context)).
                format(calendar.getTime());
    }

    public final String formatWeekdayName(Calendar day, Context context) {
        return new SimpleDateFormat("EEEE", getLocale(context)).
                format(day.getTime());
    }

    public final List<String> getWeekdayNames(Context context) {
        List<String> names = new ArrayList<>();
        Locale locale = getLocale(context);
        // Five E letters give the narrow weekday form, typically a single letter.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEEE", locale);
        // Order is fixed Sunday through Saturday regardless of the locale's first day of week.
        Integer[] daysOfWeek = new Integer[] {
                Calendar.SUNDAY,
                Calendar.MONDAY,
                Calendar.TUESDAY,
                Calendar.WEDNESDAY,
                Calendar.THURSDAY,
                Calendar.FRIDAY,
                Calendar.SATURDAY
        };

        Calendar c = Calendar.getInstance();
        for (int day : daysOfWeek) {
            // Setting DAY_OF_WEEK moves within the current week, so each iteration lands on the
            // requested weekday.
            c.set(Calendar.DAY_OF_WEEK, day);
            names.add(dateFormat.format(c.getTime()));
        }

        return names;
    }

    public final List<String> getMonthNames(Context context) {
        List<String> names = new ArrayList<>();
        Calendar c = Calendar.getInstance();

        // walk from January to December
        c.set(Calendar.MONTH, Calendar.JANUARY);
        for (int i=0; i <= 11; i++) {
            names.add(formatMonthName(c, context));
            // Calendar.add clamps the day of month, so from the 31st of January the next step
            // lands on the last day of February rather than skipping into March.
            c.add(Calendar.MONTH, 1);
        }

        return names;
    }

    public final List<String> getMonthNamesInRange(Calendar minDate, Calendar maxDate,
                                                   Calendar currentDate, Context context) {
        List<Integer> indexes = new ArrayList<>();
        // Calendar months are zero-based: a min in month 2 and a max in month 5 of one year yield
        // indexes 2 to 5, March through June.
        if (minDate.get(Calendar.YEAR) == maxDate.get(Calendar.YEAR)) {
            for (int i=minDate.get(Calendar.MONTH); i<=maxDate.get(Calendar.MONTH); i++) {
                indexes.add(i);
            }
        } else if (minDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) {
            for (int i=minDate.get(Calendar.MONTH); i<=Calendar.DECEMBER; i++) {
                indexes.add(i);
            }
        } else if (maxDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) {
            for (int i=Calendar.JANUARY; i<=maxDate.get(Calendar.MONTH); i++) {
                indexes.add(i);
            }
        } else {
            return getMonthNames(context);
        }

        List<String> names = new ArrayList<>();
        List<String> allMonths = getMonthNames(context);
        for (int i : indexes) {
            names.add(allMonths.get(i));
        }

        return names;
    }

    public final String formatMonthName(Calendar day, Context context) {
        return new SimpleDateFormat("MMMM", getLocale(context)).
                format(day.getTime());
    }

    public final List<Integer> getYearRange(Calendar minDate, Calendar maxDate) {
        List<Integer> years = new ArrayList<>();
        for (int i=minDate.get(Calendar.YEAR); i<=maxDate.get(Calendar.YEAR); i++) {
            years.add(i);
        }

        return years;
    }

    public final Locale getLocale(Context context) {
        Locale locale;
        Configuration config = context.getResources().getConfiguration();
        // API 24 and later expose a locale list; its first entry is the primary locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = config.getLocales().get(0);
        } else {
            locale = config.locale;
        }

        return locale;
    }
}
