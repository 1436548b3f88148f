/*
 * Each field holds an R.bool id, not a value. FeatureFlags.getBoolean reads the current value,
 * and, being static ints, the fields are what getResourceNames collects.
 */
package com.evdedex.infra.messaging;

import com.evdedex.infra.R;

/**
 * Boolean settings of the messaging core (resource ids); read whole when the configuration is logged.
 */
public final class MessagingBooleans {
    /** Typing indicators and rich content are on. */
    public static final int typingIndicatorEnabled = R.bool.typing_indicator_enabled;
    /** Typing-stopped events are posted too, not only typing-started ones. */
    public static final int typingStopEventsEnabled = R.bool.typing_stop_events_enabled;
    /** File uploads and downloads go through BackgroundActionsService. */
    public static final int fileTransferServiceEnabled = R.bool.file_transfer_service_enabled;

    private MessagingBooleans() {
    }
}
