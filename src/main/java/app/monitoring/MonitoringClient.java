package app.monitoring;

import android.content.Context;

import app.monitoring.callbacks.EngagementCallback;
import app.monitoring.callbacks.EngagementError;
import app.monitoring.fetch.EngagementFetcher;
import app.monitoring.identity.MonitoringIdentity;
import app.monitoring.model.EngagementParams;
import app.monitoring.request.EngagementRequestImpl;
import app.monitoring.settings.MonitoringSettings;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.Connectivity;

import java.util.List;

public class MonitoringClient
{

    // is the sdk initialized
    private boolean initialized;

    // contains the sdk configuration
    private MonitoringSettings settings;

    // fetches the engagement for a request
    private EngagementFetcher engine;

    /**
     * Fetches the engagement for the given identities and SDE parameters; failures are reported to the callback.
     */
    public void getEngagement(
        Context context,
        List<MonitoringIdentity> identities,
        EngagementParams sdeParams,
        EngagementCallback callback
    )
    {
        // Only the first identity is logged. A null or empty list logs null instead of throwing.
        MonitoringIdentity firstIdentity = (identities != null && !identities.isEmpty()) ? identities.get(0) : null;
        Logger.INSTANCE.debug("Monitoring", "GetEngagement. LPMonitoringIdentity: " + Logger.INSTANCE.mask(firstIdentity) + ", SDE: " + Logger.INSTANCE.mask(sdeParams));

        // The checks run in this order, so an uninitialized client reports NOT_INITIALIZED even
        // when offline. Each failure calls back once and returns.
        if (!initialized)
        {
            Logger.INSTANCE.warn("Monitoring", "Not initialized");
            callback.onError(EngagementError.NOT_INITIALIZED, null);
            return;
        }

        if (!Connectivity.isConnected())
        {
            Logger.INSTANCE.debug("Monitoring", "No network. calling callback.onError");
            callback.onError(EngagementError.NO_NETWORK, null);
            return;
        }

        // The request reads its settings from the MonitoringSdk singleton's client, not from this
        // instance.
        EngagementRequestImpl request = new EngagementRequestImpl(
            context,
            identities,
            sdeParams,
            callback
        );
        // Read into a local so the null check and the call see the same reference. With no
        // fetcher, no callback is invoked.
        EngagementFetcher fetcher = engine;
        if (fetcher != null)
        {
            fetcher.fetch(context, request, callback);
        }
    }

    public final MonitoringSettings getSettings()
    {
        return settings;
    }

    public boolean isInitialized()
    {
        return initialized;
    }
}
