/*
 * Posts a JSON body of consumer id, app id, platform and auth type to the given URL with a
 * 30-second timeout. The outcome goes to an optional callback. setPushType and setCallback take
 * effect only when called before execute, since execute reads both fields as it runs. The platform
 * comes from the PushType when one was set, and otherwise from the stored string given at
 * construction.
 */
package com.evdedex.infra.auth;

import com.evdedex.infra.PushType;
import com.evdedex.infra.RequestTask;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.http.RequestDispatcher;
import com.evdedex.infra.network.http.body.JsonRequestBody;
import com.evdedex.infra.network.http.request.PostHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Pusher unregister request: tells the push service to stop sending to this consumer's device
 * for the app. The first of the tokens authorizes the call.
 */
public class UnregisterPusherRequest implements RequestTask {
    private final String url;
    private final String consumerId;
    private final String appId;
    private final String storedPushType;
    private final String authType;
    /**
     * Only the first element is used, turned to text by string concatenation, as the bearer token;
     * a null or empty list sends no authorization header.
     */
    private final List<?> tokens;
    private PushType pushType;
    private ResponseCallback<Void, Exception> callback;

    public UnregisterPusherRequest(String url, String consumerId, String appId, String storedPushType, String authType, List<?> tokens) {
        this.url = url;
        this.consumerId = consumerId;
        this.appId = appId;
        this.storedPushType = storedPushType;
        this.authType = authType;
        this.tokens = tokens;
    }

    public void setPushType(PushType pushType) {
        this.pushType = pushType;
    }

    public void setCallback(ResponseCallback<Void, Exception> callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        PostHttpRequest request = new PostHttpRequest(url);
        try {
            // If pushType was set, its getPlatformName() goes out as the platform; if it is still
            // null, storedPushType goes out as given.
            request.setBody(new JsonRequestBody(new JSONObject()
                    .put("consumerId", consumerId)
                    .put("appId", appId)
                    .put("platform", pushType != null ? pushType.getPlatformName() : storedPushType)
                    .put("authType", authType)));
        } catch (JSONException e) {
            callback.onError(e);
            return;
        }
        if (tokens != null && !tokens.isEmpty()) {
            request.addHeader("authorization", "bearer " + tokens.get(0));
        }
        request.setTimeout(30000);
        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onSuccess(String response) {
                // The response is masked before logging, so the log only shows whether there was
                // one, and the caller gets null rather than the body.
                Logger.INSTANCE.debug("UnregisterPusherRequest", "onSuccess " + Logger.INSTANCE.mask(response));
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(Exception exception) {
                // The success and transport-error paths both skip the callback when none was set.
                if (callback != null) {
                    callback.onError(exception);
                }
            }
        });
        RequestDispatcher.dispatch(request);
    }
}
