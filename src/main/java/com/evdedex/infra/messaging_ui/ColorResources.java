/*
 * Each field is an R.color id; the colour is looked up in resources where it is used, so night or
 * theme resources can change it without changing these ids.
 */
package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Colours of the conversation screen (resource ids).
 */
public final class ColorResources {
    /**
     * DrawableResources has a field with the same name, but this one holds a colour id, so the two
     * are not interchangeable.
     */
    public static final int avatarPlaceholder = R.color.lp_avatar_placeholder;

    public static final int COLOR_HEADER = R.color.lp_feedback_header;
    public static final int COLOR_TITLE = R.color.lp_feedback_title;
    public static final int COLOR_QUESTION = R.color.lp_feedback_question;
    public static final int COLOR_FOOTER = R.color.lp_feedback_footer;
    public static final int COLOR_AGENT_NAME = R.color.lp_feedback_agent_name;
    public static final int url_description_text = R.color.lp_url_description_text;
    public static final int url_message_text = R.color.lp_url_message_text;
    public static final int url_title_text = R.color.lp_url_title_text;
    public static final int url_preview_border = R.color.lp_url_preview_border;
    public static final int url_preview_background = R.color.lp_url_preview_background;

    private ColorResources() {
    }
}
