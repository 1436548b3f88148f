package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Drawables of the conversation screen (resource ids).
 */
public final class DrawableResources {
    public static final int avatarPlaceholder = R.drawable.lp_avatar_placeholder;

    private DrawableResources() {
    }
}
