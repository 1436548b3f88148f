package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Styles of the conversation screen (resource ids).
 */
public final class StyleResources {
    /** The secure form's exit dialog. */
    public static final int exitDialogTheme = R.style.LpExitDialog;

    private StyleResources() {
    }
}
