/*
 * Menu resource ids from R, kept as constants of a class with no instances; the item ids inside
 * these menus (the share and open entries and the selection's items) are in IdResources.
 */
package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Menus of the conversation screen (resource ids).
 */
public final class MenuResources {
    /** The long-pressed message's menu: share or open its file, or share its text. */
    public static final int contextMenu = R.menu.lp_context_menu;
    /** The selection's action bar: share the selected texts, or share or open the one selected file. */
    public static final int selectionMenu = R.menu.lp_selection_menu;
    /** The full-screen image's menu: share, open, and share text (hidden there). */
    public static final int IMAGE_MENU = R.menu.lp_image_menu;

    private MenuResources() {
    }
}
