/*
 * Holds one fixed value, the app installation id; InitEvdeDexProperties.isValid rejects monitoring
 * whose id is null or empty.
 */
package com.evdedex.infra;

/**
 * What monitoring is initialized with: the app installation id that the brand registered.
 */
public class MonitoringParams {
    private final String appInstallationId;

    public MonitoringParams(String appInstallationId) {
        this.appInstallationId = appInstallationId;
    }

    public String getAppInstallationId() {
        return appInstallationId;
    }
}
