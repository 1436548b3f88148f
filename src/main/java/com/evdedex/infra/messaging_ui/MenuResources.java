package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Menus of the conversation screen (resource ids).
 */
public final class MenuResources {
    /** The full-screen image's menu: share, open, and share text (hidden there). */
    public static final int IMAGE_MENU = R.menu.lp_image_menu;

    private MenuResources() {
    }
}
