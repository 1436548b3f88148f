/*
 * Declares no ids, so FeatureFlags.getResourceNames gives an empty map for it.
 */
package com.evdedex.infra.messaging;

/**
 * Dimension settings of the messaging UI's animations (resource ids); read whole when the
 * configuration is logged.
 */
public final class MessagingAnimationDimensions {
    private MessagingAnimationDimensions() {
    }
}
