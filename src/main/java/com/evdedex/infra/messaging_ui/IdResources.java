package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * View ids of the conversation screen's layouts.
 */
public final class IdResources {
    public static final int bubbleAvatar = R.id.lp_bubble_avatar;
    public static final int typingAnimatedIndicator = R.id.lp_typing_animated_indicator;
    /** File bubbles: the file's image, the status icon over it, the clickable container. */
    public static final int image = R.id.lp_file_image;
    public static final int icon = R.id.lp_file_icon;
    public static final int imageViewId = image;
    public static final int iconViewId = icon;
    public static final int file_container = R.id.lp_file_container;
    /** The full-screen image and its menu. */
    public static final int IMAGE_VIEW = R.id.lp_full_image;
    public static final int PROGRESS_BAR = R.id.lp_image_progress;
    public static final int MENU_SHARE = R.id.lp_menu_share;
    public static final int MENU_OPEN = R.id.lp_menu_open;
    public static final int MENU_HIDDEN = R.id.lp_menu_share_text;
    public static final int securedFormWebView = R.id.lp_form_webview;

    private IdResources() {
    }
}
