package com.evdedex.infra;

import com.evdedex.infra.j_2;

/**
 * The request the SDK is initialized with: a URL, the app's id and who hears the outcome.
 */
public abstract class a {
    private final String url;
    private final String appId;
    private final j_2 callback;

    protected a(String url, String appId, j_2 callback) {
        this.url = url;
        this.appId = appId;
        this.callback = callback;
    }

    public String a() {
        return url;
    }

    public String getAppId() {
        return appId;
    }

    public j_2 getCallback() {
        return callback;
    }
}
