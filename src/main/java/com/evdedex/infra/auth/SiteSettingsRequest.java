/*
 * Builds the account-properties URL from the caller's host and brand id and dispatches it with a
 * 30-second timeout and the given certificates. Unlike LptagRequest, it takes its host from the
 * caller rather than from resources. It does no parsing, and it turns an empty body into an error
 * instead of a null result.
 */
package com.evdedex.infra.auth;

import android.text.TextUtils;

import com.evdedex.infra.RequestTask;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.network.http.RequestDispatcher;
import com.evdedex.infra.network.http.request.HttpRequest;
import com.evdedex.infra.network.http.request.UrlHttpRequest;

import java.util.List;

/**
 * Site-settings request: fetches the brand's account properties (a JSON array of
 * {"id", "propertyValue": {"value"}}) from its acCdnDomain and hands over the raw text; an empty
 * answer is an error.
 */
public class SiteSettingsRequest implements RequestTask {
    private final String host;
    private final String brandId;
    private final List<String> certificates;
    private final ResponseCallback<String, Exception> callback;

    public SiteSettingsRequest(String host, String brandId, List<String> certificates, ResponseCallback<String, Exception> callback) {
        this.host = host;
        this.brandId = brandId;
        this.certificates = certificates;
        this.callback = callback;
    }

    @Override
    public void execute() {
        HttpRequest httpRequest = new UrlHttpRequest(String.format("https://%s/api/account/%s/configuration/setting/accountproperties", host, brandId));
        httpRequest.setTimeout(30000);
        httpRequest.setCertificates(certificates);
        httpRequest.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onSuccess(String response) {
                // TextUtils.isEmpty treats null and "" alike, so both reach the caller as an error
                // that names the brand.
                if (TextUtils.isEmpty(response)) {
                    callback.onError(new Exception("Empty site settings of brand " + brandId));
                } else {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(Exception exception) {
                // Transport errors pass through unchanged and are not logged here.
                callback.onError(exception);
            }
        });
        RequestDispatcher.dispatch(httpRequest);
    }
}
