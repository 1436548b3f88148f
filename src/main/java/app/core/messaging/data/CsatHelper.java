/*
 * Stores the welcome message JSON in per-brand preferences. isShown only tests whether a value
 * exists, so any saved string counts as shown until clear removes it.
 */
package app.core.messaging.data;

import com.evdedex.infra.consumer.LpPreferences;

/**
 * Remembers, per brand, the welcome message shown after a closed conversation, so it is shown once.
 */
public final class CsatHelper {
    private static final String KEY = "closed_conversation_welcome_message";

    private CsatHelper() {
    }

    public static boolean isShown(String brandId) {
        // null is the default, so an absent entry reads as not shown.
        return LpPreferences.getInstance().getString(KEY, brandId, null) != null;
    }

    public static void save(String brandId, String welcomeMessageJson) {
        LpPreferences.getInstance().putString(KEY, brandId, welcomeMessageJson);
    }

    public static void clear(String brandId) {
        LpPreferences.getInstance().remove(KEY, brandId);
    }
}
