/*
 * String resource ids from R for the conversation screen: the survey's title and its
 * selected-state accessibility text, the off-hours and time-to-respond formats, the labels for
 * shared or described messages, and the secure form's exit dialog. They are plain constants, and
 * the private constructor keeps the class from being instantiated.
 */
package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Texts and formats of the conversation screen (resource ids); an empty format means the locale's.
 */
public final class StringResources {
    public static final int FEEDBACK_TITLE = R.string.lp_feedback_title;
    public static final int ACCESSIBILITY_SELECTED = R.string.lp_feedback_selected;
    public static final int offHoursFullFormat = R.string.lp_off_hours_full_format;
    public static final int offHoursTodayFormat = R.string.lp_off_hours_today_format;
    public static final int offHoursTomorrowFormat = R.string.lp_off_hours_tomorrow_format;
    /** The time zone the off-hours times are told in; empty is the device's. */
    public static final int offHoursTimeZone = R.string.lp_off_hours_time_zone;
    public static final int offHoursTimeFormat = R.string.lp_off_hours_time_format;
    public static final int offHoursDayFormat = R.string.lp_off_hours_day_format;
    public static final int ttrTimestampFormat = R.string.lp_ttr_timestamp_format;
    public static final int ttrShortly = R.string.lp_ttr_shortly;
    /** A font family or asset file for the TTR notice; empty keeps the default. */
    public static final int ttrCustomFont = R.string.lp_ttr_custom_font;
    /**
     * Labels named for the sender, the sending time and the kinds of content: link, submitted
     * form, document and image.
     */
    public static final int consumer_label = R.string.lp_consumer_label;
    public static final int sent_at = R.string.lp_sent_at;
    public static final int link = R.string.lp_link;
    public static final int form_submitted_format = R.string.lp_form_submitted;
    public static final int document = R.string.lp_document;
    public static final int image = R.string.lp_image;
    public static final int senderLabel = R.string.lp_sender_label;
    public static final int agentLabel = R.string.lp_agent_label;
    public static final int customerLabel = R.string.lp_customer_label;
    /**
     * The four texts of the dialog themed by StyleResources.exitDialogTheme: its title, its
     * message and its two buttons.
     */
    public static final int exitDialogTitle = R.string.lp_exit_dialog_title;
    public static final int exitDialogMessage = R.string.lp_exit_dialog_message;
    public static final int exitDialogExit = R.string.lp_exit_dialog_exit;
    public static final int exitDialogCancel = R.string.lp_exit_dialog_cancel;

    private StringResources() {
    }
}
