/*
 * Sends a batch of cached event objects, with optional event ids, as one JSON POST to the events
 * endpoint of the brand's account on the given domain. The body is built first. Only if that
 * succeeds are the bearer header, timeout and callback set and the request handed to
 * RequestDispatcher, which answers on its own thread.
 */
package com.evdedex.infra.network.http.requests;

import com.evdedex.infra.RequestTask;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.network.http.RequestDispatcher;
import com.evdedex.infra.network.http.body.JsonRequestBody;
import com.evdedex.infra.network.http.request.PostHttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Posts cached events to the brand's event manager, authorized by the consumer's token.
 */
public class SendLogsTask implements RequestTask {
    private final String domain;
    private final String brandId;
    private final String token;
    private final List<? extends JSONObject> events;
    private final List<String> eventIds;
    private final ResponseCallback<String, Exception> callback;

    public SendLogsTask(String domain, String brandId, String token, List<? extends JSONObject> events,
                        List<String> eventIds, ResponseCallback<String, Exception> callback) {
        this.domain = domain;
        this.brandId = brandId;
        this.token = token;
        this.events = events;
        this.eventIds = eventIds;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // The domain fills the host and the brandId fills the account segment of the path.
        PostHttpRequest request = new PostHttpRequest(String.format("https://%s/api/account/%s/events", domain, brandId));
        try {
            // The body has the form {"events":[...],"eventIds":[...]}, and eventIds is left out
            // when it is null.
            JSONObject body = new JSONObject().put("events", new JSONArray(events));
            if (eventIds != null) {
                body.put("eventIds", new JSONArray(eventIds));
            }
            request.setBody(new JsonRequestBody(body));
        } catch (JSONException e) {
            // A body that cannot be built is reported through the callback at once, and nothing is
            // sent.
            callback.onError(e);
            return;
        }
        request.addHeader("authorization", "bearer " + token);
        // 30000 ms, the same as HttpRequest's default.
        request.setTimeout(30000);
        request.setCallback(callback);
        RequestDispatcher.dispatch(request);
    }
}
