/*
 * Downloads the mobile configuration JSON from a fixed path on the given host and passes the raw
 * text to a callback. An empty response is turned into an error, and failures are logged before
 * they are forwarded.
 */
package com.evdedex.infra.auth;

import android.text.TextUtils;

import com.evdedex.infra.RequestTask;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.http.RequestDispatcher;
import com.evdedex.infra.network.http.request.HttpRequest;
import com.evdedex.infra.network.http.request.UrlHttpRequest;

import java.util.List;

public class ConfigurationRequest implements RequestTask{

    /**
     * This callback is used without null checks in both paths, so it must be non-null before
     * execute runs.
     */
    private ResponseCallback<String, Exception> callback;
    private String host;
    private List<String> headers;

    public ConfigurationRequest(String iHost,List<String> iHeaders,ResponseCallback<String, Exception> iCallback) {
        host = iHost;
        headers = iHeaders;
        callback = iCallback;
    }


    @Override
    public void execute() {
        // The host string is placed between the scheme and the fixed path exactly as given.
        final String configurationUrl = String.format("https://%s/mobile/configuration/androidConfig.json", host);

        HttpRequest httpRequest = new UrlHttpRequest(configurationUrl);

        httpRequest.setTimeout(30000);
        // The headers list is handed to setCertificates, not sent as HTTP headers.
        httpRequest.setCertificates(headers);

        httpRequest.setCallback(new ResponseCallback<String, Exception>() {

            @Override
            public void onError(Exception exception) {
                Logger.INSTANCE.error("ConfigurationRequest", "Exception: ", exception);
                callback.onError(exception);
            }

            @Override
            public void onSuccess(String s) {
                // An empty body is reported through onError with its own message rather than as an
                // empty configuration.
                if (!TextUtils.isEmpty(s)) {
                    Logger.INSTANCE.debug("ConfigurationRequest", "configurationRequest - onCompleted " + s);
                    callback.onSuccess(s);
                } else {
                    Logger.INSTANCE.error("ConfigurationRequest", ErrorCode.ERR_0000004E, "onSuccess: configuration string is empty");
                    callback.onError(new Exception("Configuration string is empty"));
                }
            }
        });

        RequestDispatcher.dispatch(httpRequest);
    }
}
