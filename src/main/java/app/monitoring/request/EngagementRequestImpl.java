package app.monitoring.request;

import android.content.Context;

import app.monitoring.callbacks.EngagementCallback;
import app.monitoring.identity.MonitoringIdentity;
import app.monitoring.model.EngagementParams;

import java.util.List;

public final class EngagementRequestImpl extends EngagementRequest
{

    private final EngagementCallback callback;

    /**
     * Keeps the caller's callback. MonitoringClient also passes the same callback to fetch on its
     * own.
     */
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
}
