/*
 * An abstract holder of the init URL, app id and outcome callback. All three are fixed when a
 * subclass calls the protected constructor and are only read afterwards.
 */
package com.evdedex.infra;

/**
 * The request the SDK is initialized with: a URL, the app's id and who hears the outcome.
 */
public abstract class InitRequest {
    private final String url;
    private final String appId;
    private final InitRequestCallback callback;

    protected InitRequest(String url, String appId, InitRequestCallback callback) {
        this.url = url;
        this.appId = appId;
        this.callback = callback;
    }

    public String getUrl() {
        return url;
    }

    public String getAppId() {
        return appId;
    }

    public InitRequestCallback getCallback() {
        return callback;
    }
}
