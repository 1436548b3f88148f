/*
 * Bundles the values the host app starts the SDK with. Brand, app id and monitoring parameters are
 * fixed at construction, while the callback can be replaced later. isValid checks them all at
 * once.
 */
package com.evdedex.infra;

import android.text.TextUtils;

import com.evdedex.infra.callbacks.InitCallback;

/**
 * What the host app initializes the SDK with: its brand, its app id, who hears the outcome and,
 * when monitoring is wanted, the monitoring parameters.
 */
public class InitEvdeDexProperties {
    /** The version of the SDK's public interface that these properties are for. */
    private static final String INTERFACE_VERSION = "2";

    private final String brandId;
    private final String appId;
    private final MonitoringParams monitoringParams;
    /**
     * The only mutable field, so the listener can be swapped after construction.
     */
    private InitCallback initCallback;

    public InitEvdeDexProperties(String brandId, String appId, InitCallback initCallback) {
        // Passing null monitoring parameters means monitoring is off, since isMonitoringEnabled
        // only tests for null.
        this(brandId, appId, null, initCallback);
    }

    public InitEvdeDexProperties(String brandId, String appId, MonitoringParams monitoringParams, InitCallback initCallback) {
        this.brandId = brandId;
        this.appId = appId;
        this.monitoringParams = monitoringParams;
        this.initCallback = initCallback;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getAppId() {
        return appId;
    }

    public InitCallback getInitCallback() {
        return initCallback;
    }

    public void setInitCallback(InitCallback initCallback) {
        this.initCallback = initCallback;
    }

    public boolean isMonitoringEnabled() {
        return monitoringParams != null;
    }

    public MonitoringParams getMonitoringParams() {
        return monitoringParams;
    }

    public String getInterfaceVersion() {
        return INTERFACE_VERSION;
    }

    /** Valid with a brand and an app id, and an app installation id when monitoring is on. */
    public static boolean isValid(InitEvdeDexProperties properties) {
        // TextUtils.isEmpty counts null as empty. With brand b and app a, no monitoring gives true
        // and monitoring with an installation id gives true. Monitoring with a null or empty
        // installation id gives false.
        return properties != null && !TextUtils.isEmpty(properties.brandId) && !TextUtils.isEmpty(properties.appId)
                && (properties.monitoringParams == null || !TextUtils.isEmpty(properties.monitoringParams.getAppInstallationId()));
    }
}
