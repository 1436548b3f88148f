/*
 * Sends one engagement request as an HTTP POST: the request supplies the URL and JSON body, and it
 * gets the outcome back through onResponse or onFailure. If the body cannot be built as JSON, the
 * failure goes to the request at once and nothing is dispatched. Otherwise the POST goes to
 * RequestDispatcher, and network errors are logged before they reach the request.
 */
package app.monitoring.fetch;

import android.content.Context;

import app.monitoring.Request;
import app.monitoring.callbacks.ResultCallback;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.http.RequestDispatcher;
import com.evdedex.infra.network.http.body.JsonRequestBody;
import com.evdedex.infra.network.http.request.PostHttpRequest;

import org.json.JSONException;

public final class EngagementFetcher
{

    public final void fetch(
        Context context, Request request, ResultCallback<?, Exception> callback
    )
    {
        // The request hears the answer and reports it to the callback it keeps.
        PostHttpRequest httpRequest = new PostHttpRequest(request.getUrl());
        try
        {
            // getBody throws JSONException when an identity cannot be written into the identities
            // array.
            httpRequest.setBody(new JsonRequestBody(request.getBody()));
        }
        catch (JSONException e)
        {
            request.onFailure(e);
            return;
        }
        httpRequest.setCallback(new ResponseCallback<String, Exception>()
        {
            @Override
            public void onSuccess(String response)
            {
                request.onResponse(response);
            }

            @Override
            public void onError(Exception error)
            {
                Logger.INSTANCE.warn("Monitoring", "Engagement request failed", error);
                request.onFailure(error);
            }
        });
        RequestDispatcher.dispatch(httpRequest);
    }
}
