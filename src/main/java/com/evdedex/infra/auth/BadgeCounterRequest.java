/*
 * Fetches a badge counter from a pusher URL with a bearer authorization header and forwards the
 * raw response text to the caller's callback. execute builds, configures and dispatches the
 * request. Its inline callback turns a null exception or an empty body into an error, so the
 * caller sees either a non-empty string or a non-null exception.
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

/**
 * Sends a request to the pusher to retrieve the badge counter.
 */
public class BadgeCounterRequest implements RequestTask {

    private static final String REQUEST_TAG = "BadgeCounterRequest";

    private ResponseCallback<String, Exception> callback;
    private String authToken;
    private String pusherUrl;
    private List<String> headers;

    /**
     * The listener may be null; each delivery below checks it before use.
     */
    public BadgeCounterRequest(String iPusherUrl, String iAuthToken, List<String> iHeaders, ResponseCallback<String, Exception> listener) {
        pusherUrl = iPusherUrl;
        authToken = iAuthToken;
        callback = listener;
        headers = iHeaders;
    }


    @Override
    public void execute() {

        final HttpRequest httpRequest = new UrlHttpRequest(pusherUrl);

        httpRequest.setTimeout(30000);
        httpRequest.addHeader("authorization", "bearer " + authToken);
        // The headers list goes to setCertificates rather than being added as HTTP headers.
        httpRequest.setCertificates(headers);

        Logger.INSTANCE.info(REQUEST_TAG, "Pusher url " + pusherUrl);

        httpRequest.setCallback(new ResponseCallback<String, Exception>() {

            @Override
            public void onError(Exception exception) {
                // Whether the error is logged depends on its message; it is delivered to the
                // callback either way.
                if (exception != null) {
                    if (shouldLogError(exception.getMessage())) {
                        Logger.INSTANCE.error(REQUEST_TAG, ErrorCode.ERR_0000004B, "onError ", exception);
                    }
                    if (callback != null) {
                        callback.onError(exception);
                    }

                } else if (callback != null) {
                    // A null exception is replaced by a generic one, so the caller never receives
                    // a null error.
                    callback.onError(new Exception("Error: request failed"));
                }
            }

            @Override
            public void onSuccess(String s) {
                // An empty or null body is delivered as an error, not as a success.
                if (!TextUtils.isEmpty(s)) {
                    Logger logger = Logger.INSTANCE;
                    logger.info(REQUEST_TAG, "onSuccess " + logger.mask(s));
                    if (callback != null) {
                        callback.onSuccess(s);
                    }
                } else if (callback != null) {
                    callback.onError(new Exception("Error: empty response from the server"));
                }
            }
        });

        RequestDispatcher.dispatch(httpRequest);
    }

    /**
     * Returns true unless the message contains the exact fragment
     * "statusCode":404,"internalCode":23, so only that response goes unlogged; a null message is
     * logged.
     */
    private boolean shouldLogError(String response) {
        // Don't print 404 error
        return response == null || !response.contains("\"statusCode\":404,\"internalCode\":23");
    }
}
