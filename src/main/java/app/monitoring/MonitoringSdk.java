/*
 * Exposes the monitoring calls through one instance that forwards each of them to a single static
 * MonitoringClient, so every caller shares the same settings, fetcher and initialized state.
 * fetchEngagement only reports NOT_INITIALIZED until initialize succeeds. getClient hands out that
 * shared client, which engagement requests use to read the current settings.
 */
package app.monitoring;

import android.content.Context;

import app.monitoring.callbacks.EngagementCallback;
import app.monitoring.identity.MonitoringIdentity;
import app.monitoring.model.EngagementParams;
import com.evdedex.infra.callbacks.InitCallback;

import java.util.List;

/**
 * Monitoring public methods
 */
public final class MonitoringSdk
{

    public static final MonitoringSdk INSTANCE = new MonitoringSdk();

    private static final MonitoringClient client = new MonitoringClient();

    private MonitoringSdk()
    {
    }

    /**
     * @return true if the SDK was initialized.
     */
    public boolean isInitialized()
    {
        return client.isInitialized();
    }

    /**
     * Initializes monitoring for the brand's app installation; the callback hears when engagements
     * can be fetched.
     */
    public void initialize(Context context, String brandId, String appInstallationId, InitCallback callback)
    {
        client.initialize(context, brandId, appInstallationId, callback);
    }

    public void fetchEngagement(
        Context context,
        List<MonitoringIdentity> identities,
        EngagementParams sdeParams,
        EngagementCallback callback
    )
    {
        client.getEngagement(
            context, identities, sdeParams, callback
        );
    }

    public final MonitoringClient getClient()
    {
        return client;
    }
}
