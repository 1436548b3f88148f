package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Drawables of the conversation screen (resource ids).
 */
public final class DrawableResources {
    public static final int avatarPlaceholder = R.drawable.lp_avatar_placeholder;

    public static final int STAR_SELECTED = R.drawable.lp_star_selected;
    public static final int STAR_UNSELECTED = R.drawable.lp_star_unselected;
    public static final int DEFAULT_AVATAR = R.drawable.lp_avatar_placeholder;
    public static final int ic_file = R.drawable.lp_ic_file;
    public static final int bubble_background = R.drawable.lp_url_bubble;
    public static final int bubble_background_with_preview = R.drawable.lp_url_bubble_with_preview;

    private DrawableResources() {
    }
}
