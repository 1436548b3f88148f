package app.monitoring.fetch;

import android.content.Context;

import app.monitoring.Request;
import app.monitoring.callbacks.ResultCallback;

/**
 * MonitoringClient calls this only after its initialization and network checks pass.
 */
public final class EngagementFetcher
{

    public final void fetch(
        Context context, Request request, ResultCallback<?, Exception> callback
    )
    {

    }
}
