package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Sizes of the conversation screen's styled views (resource ids).
 */
public final class StyleResources {
    public static final int url_preview_border_width = R.dimen.lp_url_preview_border_width;

    private StyleResources() {
    }
}
