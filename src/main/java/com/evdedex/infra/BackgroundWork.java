/*
 * Offers one static hook for a brand going to the background, and all it does is write a debug log
 * line with the brand id.
 */
package com.evdedex.infra;

import com.evdedex.infra.log.Logger;

/**
 * Per-brand work done when the app goes to the background.
 */
public final class BackgroundWork {
    private BackgroundWork() {
    }

    /** The brand left the foreground; it has no background work of its own (its socket is paused by the caller). */
    public static void brandMovedToBackground(String brandId) {
        Logger.INSTANCE.debug("Background", "Brand " + brandId + " moved to the background");
    }
}
