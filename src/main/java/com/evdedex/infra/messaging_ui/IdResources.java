/*
 * Collects the view ids that the conversation screen's code looks up, as int constants copied from
 * the generated R class, so callers name a view through one place. All but snackbarText come from
 * this module's R. None is computed, and the private constructor leaves the class as a set of
 * static fields.
 */
package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * View ids of the conversation screen's layouts.
 */
public final class IdResources {
    /**
     * The avatar beside a message bubble and the animated view of the agent's typing indicator.
     */
    public static final int bubbleAvatar = R.id.lp_bubble_avatar;
    public static final int typingAnimatedIndicator = R.id.lp_typing_animated_indicator;
    /** File bubbles: the file's image, the status icon over it, the clickable container. */
    public static final int image = R.id.lp_file_image;
    public static final int icon = R.id.lp_file_icon;
    public static final int file_container = R.id.lp_file_container;
    /** The full-screen image and its menu. */
    public static final int IMAGE_VIEW = R.id.lp_full_image;
    public static final int PROGRESS_BAR = R.id.lp_image_progress;
    public static final int MENU_SHARE = R.id.lp_menu_share;
    public static final int MENU_OPEN = R.id.lp_menu_open;
    /**
     * Named for its role though it points at the share-text item: MenuResources notes that this
     * item of the image menu stays hidden on the full-screen image.
     */
    public static final int MENU_HIDDEN = R.id.lp_menu_share_text;
    public static final int securedFormWebView = R.id.lp_form_webview;

    // The CSAT survey (FeedbackFragment).
    public static final int FEEDBACK_HEADER = R.id.lp_feedback_header;
    public static final int FEEDBACK_FOOTER = R.id.lp_feedback_footer;
    public static final int RATING_SECTION = R.id.lp_feedback_rating_section;
    public static final int YES_NO_SECTION = R.id.lp_feedback_yes_no_section;
    public static final int STARS_LAYOUT = R.id.lp_feedback_stars;
    /**
     * The five star views of the rating section, from the first to the fifth.
     */
    public static final int STAR_1 = R.id.lp_feedback_star_1;
    public static final int STAR_2 = R.id.lp_feedback_star_2;
    public static final int STAR_3 = R.id.lp_feedback_star_3;
    public static final int STAR_4 = R.id.lp_feedback_star_4;
    public static final int STAR_5 = R.id.lp_feedback_star_5;
    public static final int QUESTION_TEXT = R.id.lp_feedback_question;
    public static final int TITLE_TEXT = R.id.lp_feedback_title;
    public static final int SUBMIT_BUTTON = R.id.lp_feedback_submit;
    public static final int THANK_YOU_LAYOUT = R.id.lp_feedback_thank_you;
    public static final int YES_BUTTON = R.id.lp_feedback_yes;
    public static final int NO_BUTTON = R.id.lp_feedback_no;
    public static final int AGENT_SECTION = R.id.lp_feedback_agent_section;
    public static final int AGENT_NAME = R.id.lp_feedback_agent_name;
    public static final int AGENT_AVATAR = R.id.lp_feedback_agent_avatar;
    // The co-browse toolbar, the notices, and the selection's menus.
    public static final int agentName = R.id.lp_cobrowse_agent_name;
    public static final int ttrAnchor = R.id.lp_ttr_anchor;
    public static final int offHoursText = R.id.lp_off_hours_text;
    /**
     * Taken from the Material library's R, not this module's: the text view inside a Snackbar, so
     * its text can be found and styled.
     */
    public static final int snackbarText = com.google.android.material.R.id.snackbar_text;
    /**
     * Items of the selection's action bar, the menu that MenuResources.selectionMenu inflates.
     */
    public static final int shareTextItemId = R.id.lp_selection_share_text;
    public static final int moreItemId = R.id.lp_selection_more;
    public static final int shareFileItemId = R.id.lp_selection_share_file;
    public static final int openFileItemId = R.id.lp_selection_open_file;
    /**
     * Items of the long-press context menu (MenuResources.contextMenu); their ids are separate
     * from the selection bar's items for the same actions.
     */
    public static final int shareFileMenuItemId = R.id.lp_context_share_file;
    public static final int openFileMenuItemId = R.id.lp_context_open_file;
    public static final int shareTextMenuItemId = R.id.lp_context_share_text;
    // The link preview bubble.
    public static final int progress_bar = R.id.lp_url_progress;
    public static final int description = R.id.lp_url_description;
    public static final int title = R.id.lp_url_title;
    public static final int site_name = R.id.lp_url_site_name;
    public static final int preview_container = R.id.lp_url_preview;

    private IdResources() {
    }
}
