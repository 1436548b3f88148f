/*
 * Collects the string resource ids that message bubbles read: relative-time texts, clock and date
 * patterns, day labels and the phone, web and email patterns. Callers can name them here instead
 * of reaching into R.
 */
package com.evdedex.infra.ui;

import com.evdedex.infra.R;

/**
 * Texts and formats of the message bubbles (resource ids); an empty format or pattern means the
 * default one.
 */
public final class StringRes {
    public static final int justNow = R.string.lp_just_now;
    public static final int minutesAgo = R.string.lp_minutes_ago;
    public static final int timeFormat = R.string.lp_time_format;
    public static final int dateFormat = R.string.lp_date_format;
    public static final int today = R.string.lp_today;
    public static final int yesterday = R.string.lp_yesterday;
    public static final int phoneRegex = R.string.lp_phone_regex;
    public static final int webUrlRegex = R.string.lp_web_url_regex;
    public static final int emailRegex = R.string.lp_email_regex;

    private StringRes() {
    }
}
