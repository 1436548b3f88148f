/*
 * A dimension and a style id from R: the link preview's border width and the secure form's exit
 * dialog theme; the class has no instances.
 */
package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Styles and sizes of the conversation screen's views (resource ids).
 */
public final class StyleResources {
    public static final int url_preview_border_width = R.dimen.lp_url_preview_border_width;
    /** The secure form's exit dialog. */
    public static final int exitDialogTheme = R.style.LpExitDialog;

    private StyleResources() {
    }
}
