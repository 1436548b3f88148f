/*
 * Each constant keeps a platform name string, which getPlatformName returns and which here equals
 * the constant's own name.
 */
package com.evdedex.infra;

/**
 * The push service a device token belongs to.
 */
public enum PushType {
    FCM("FCM"),
    NONE("NONE");

    private final String platformName;

    PushType(String platformName) {
        this.platformName = platformName;
    }

    public String getPlatformName() {
        return platformName;
    }
}
