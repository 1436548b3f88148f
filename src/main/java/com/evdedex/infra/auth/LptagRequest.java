/*
 * Builds the feature URL from a host read from the app's string resources plus the account and
 * brand ids. It sends the request through RequestDispatcher with a 30-second timeout and the given
 * certificates. The JSON answer is parsed into a StreamState for the caller's callback. Each
 * response path ends in one call of that callback: success with a state, success with null, or an
 * error.
 */
package com.evdedex.infra.auth;

import android.text.TextUtils;

import com.evdedex.infra.R;
import com.evdedex.infra.RequestTask;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.message.StreamState;
import com.evdedex.infra.network.http.RequestDispatcher;
import com.evdedex.infra.network.http.request.HttpRequest;
import com.evdedex.infra.network.http.request.UrlHttpRequest;

import org.json.JSONObject;

import java.util.List;

/**
 * LPTag request: asks the tag service whether the brand's AutoMessages feature is on. The answer
 * comes as a StreamState: message count = retries the service asks for, sequence = delay before
 * each retry in ms, flag = AutoMessages.
 */
public class LptagRequest implements RequestTask {
    private final String accountId;
    private final String brandId;
    private final List<String> certificates;
    private final ResponseCallback<StreamState, Exception> callback;

    public LptagRequest(String accountId, String brandId, List<String> certificates, ResponseCallback<StreamState, Exception> callback) {
        this.accountId = accountId;
        this.brandId = brandId;
        this.certificates = certificates;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // SdkComponents must already hold an application context when execute runs, because the
        // host comes from resources and not from the constructor.
        String host = SdkComponents.instance.getApplicationContext().getString(R.string.lptag_domain);
        final String url = String.format("https://%s/api/account/%s/lptag/features?brandId=%s", host, accountId, brandId);
        HttpRequest httpRequest = new UrlHttpRequest(url);
        httpRequest.setTimeout(30000);
        httpRequest.setCertificates(certificates);
        httpRequest.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onSuccess(String response) {
                // TextUtils.isEmpty treats null and "" alike, and neither counts as an error here:
                // the caller gets a success with a null state and must check for it.
                if (TextUtils.isEmpty(response)) {
                    callback.onSuccess(null);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    StreamState state = new StreamState();
                    // optInt and optBoolean give 0 or false for a missing key, so a partial answer
                    // still yields a state with those defaults rather than an error.
                    state.setMessageCount(json.optInt("maxRetries"));
                    state.setSequence(json.optInt("retryTimeout"));
                    state.setFlag(json.optBoolean("autoMessages"));
                    callback.onSuccess(state);
                } catch (Exception e) {
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Exception exception) {
                // The logged warning carries the full URL, including the account and brand ids,
                // and the caller still receives the original exception.
                Logger.INSTANCE.warn("LptagRequest", "LPTag failed! url = " + url, exception);
                callback.onError(exception);
            }
        });
        RequestDispatcher.dispatch(httpRequest);
    }
}
