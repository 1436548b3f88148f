package com.evdedex.infra.j0;

/**
 * Per-brand work done when the app goes to the background.
 */
public final class d_2 {
    private d_2() {
    }

    public static final class b_3 {
        private b_3() {
        }

        public static void b(String brandId) {
            // TODO flow: the brand's background work when the app leaves the foreground (called by moveToBackground).
            throw new UnsupportedOperationException("TODO flow: background work of brand " + brandId);
        }
    }
}
