/*
 * Finishes an engagement request by parsing the service's JSON answer and routing the outcome to
 * the engagement callback. A good answer updates the shared settings, so later requests carry its
 * visitor and session ids, and hands the connector id to onSuccess. A parse failure, like any body
 * or network error from the fetcher, ends in onError with REQUEST_ERROR.
 */
package app.monitoring.request;

import android.content.Context;

import app.monitoring.callbacks.EngagementCallback;
import app.monitoring.callbacks.EngagementError;
import app.monitoring.identity.MonitoringIdentity;
import app.monitoring.model.EngagementParams;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class EngagementRequestImpl extends EngagementRequest
{

    private final EngagementCallback callback;

    public EngagementRequestImpl(
        Context context,
        List<MonitoringIdentity> identities,
        EngagementParams sdeParams,
        EngagementCallback callback
    )
    {
        super(context, identities, sdeParams);
        this.callback = callback;
    }

    /**
     * Keeps the visit and connector id the service answered with, and hands the connector id to
     * the callback.
     */
    @Override
    public void onResponse(String response)
    {
        try
        {
            JSONObject engagement = new JSONObject(response);
            // connectorId is required and throws when absent; visitorId and sessionId are optional
            // and become null when missing.
            String connectorId = engagement.getString("connectorId");
            getSettings().setEngagement(engagement.optString("visitorId", null), engagement.optString("sessionId", null), connectorId);
            callback.onSuccess(connectorId);
        }
        catch (JSONException e)
        {
            onFailure(e);
        }
    }

    @Override
    public void onFailure(Exception exception)
    {
        callback.onError(EngagementError.REQUEST_ERROR, exception);
    }
}
