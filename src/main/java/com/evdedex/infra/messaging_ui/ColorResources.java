package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Colours of the conversation screen (resource ids).
 */
public final class ColorResources {
    public static final int avatarPlaceholder = R.color.lp_avatar_placeholder;

    private ColorResources() {
    }
}
