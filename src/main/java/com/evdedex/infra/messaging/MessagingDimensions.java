/*
 * Holds no fields, so FeatureFlags.getResourceNames over it returns an empty map.
 */
package com.evdedex.infra.messaging;

/**
 * Dimension settings of the messaging core (resource ids); read whole when the configuration is
 * logged.
 */
public final class MessagingDimensions {
    private MessagingDimensions() {
    }
}
