package com.evdedex.infra;

/**
 * Per-brand work done when the app goes to the background.
 */
public final class d_2 {
    private d_2() {
    }

    public static final class b_3 {
        private b_3() {
        }

        /** The brand left the foreground; it has no background work of its own (its socket is paused by the caller). */
        public static void b(String brandId) {
            com.evdedex.infra.log.Logger.INSTANCE.debug("Background", "Brand " + brandId + " moved to the background");
        }
    }
}
