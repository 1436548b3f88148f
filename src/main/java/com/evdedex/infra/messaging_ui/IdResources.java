package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * View ids of the conversation screen's layouts.
 */
public final class IdResources {
    public static final int bubbleAvatar = R.id.lp_bubble_avatar;
    public static final int typingAnimatedIndicator = R.id.lp_typing_animated_indicator;

    private IdResources() {
    }
}
