/*
 * An immutable holder of what MessagingUiManager.initialize reads: the host's properties, from
 * which it takes the app id, brand id and init callback, and the SDK version it passes into the
 * messaging core's request.
 */
package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.InitEvdeDexProperties;

/**
 * What the conversation UI is initialized with: the host's properties and the SDK and interface
 * versions.
 */
public class MessagingUiInitData {
    private final InitEvdeDexProperties properties;
    private final String sdkVersion;
    private final String interfaceVersion;

    public MessagingUiInitData(InitEvdeDexProperties properties, String sdkVersion, String interfaceVersion) {
        this.properties = properties;
        this.sdkVersion = sdkVersion;
        this.interfaceVersion = interfaceVersion;
    }

    public InitEvdeDexProperties getProperties() {
        return properties;
    }

    /**
     * Reads through to the properties; the constructor does not check them for null.
     */
    public String getBrandId() {
        return properties.getBrandId();
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getInterfaceVersion() {
        return interfaceVersion;
    }
}
