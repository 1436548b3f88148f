package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Strings of the conversation screen (resource ids).
 */
public final class StringResources {
    public static final int form_submitted_format = R.string.lp_form_submitted;
    public static final int consumer_label = R.string.lp_consumer_label;
    public static final int document = R.string.lp_document;
    public static final int image = R.string.lp_image;
    public static final int senderLabel = R.string.lp_sender_label;
    public static final int agentLabel = R.string.lp_agent_label;
    public static final int customerLabel = R.string.lp_customer_label;
    public static final int exitDialogTitle = R.string.lp_exit_dialog_title;
    public static final int exitDialogMessage = R.string.lp_exit_dialog_message;
    public static final int exitDialogExit = R.string.lp_exit_dialog_exit;
    public static final int exitDialogCancel = R.string.lp_exit_dialog_cancel;

    private StringResources() {
    }
}
