/*
 * Holds the monitoring state and runs its two steps. initialize resolves the brand's service
 * domains through a CSDS request, and only when they validate does it store the settings, create
 * the fetcher and set the initialized flag. getEngagement depends on that order: before it, the
 * call reports NOT_INITIALIZED, and when offline it reports NO_NETWORK, each through the
 * callback's onError with a null exception. Otherwise it wraps the identities, SDE params and
 * callback in an EngagementRequestImpl and hands that to the fetcher, which reports back through
 * the request.
 */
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
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.auth.CsdsRequest;
import com.evdedex.infra.callbacks.InitCallback;

import java.util.HashMap;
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
     * Looks up the brand's monitoring domain (CSDS); once found, the client is initialized for the
     * brand's app installation and the callback hears of it.
     */
    public void initialize(Context context, String brandId, String appInstallationId, InitCallback callback)
    {
        MonitoringSettings newSettings = new MonitoringSettings(brandId, appInstallationId);
        // Brand ids starting with "qa" or "le" look up the QA CSDS domain resource, and any other
        // id uses the default one; a null brandId throws here before any request is sent.
        String csdsHost = context.getString(brandId.startsWith("qa") || brandId.startsWith("le")
                ? com.evdedex.infra.R.string.csds_domain_qa : com.evdedex.infra.R.string.csds_domain);
        new CsdsRequest(csdsHost, brandId, null, new ResponseCallback<HashMap<String, String>, Exception>()
        {
            @Override
            public void onSuccess(HashMap<String, String> domains)
            {
                // validate also stores the monitoring domain into newSettings. It fails when that
                // domain, the brand id or the installation id is empty, and the callback then gets
                // a CSDS_ERROR message naming the brand, leaving the fields untouched.
                if (!newSettings.validate(domains))
                {
                    callback.onInitFailed(new Exception(EngagementError.CSDS_ERROR + ": no monitoring domain or ids for " + brandId));
                    return;
                }
                // The flag is set last, after settings and fetcher exist; EngagementRequest reads
                // these settings through the SDK singleton when it is built.
                settings = newSettings;
                engine = new EngagementFetcher();
                initialized = true;
                Logger.INSTANCE.info("Monitoring", "Initialized for brand " + brandId);
                callback.onInitSucceed();
            }

            @Override
            public void onError(Exception error)
            {
                Logger.INSTANCE.warn("Monitoring", "Initialization failed", error);
                callback.onInitFailed(error);
            }
        }).execute();
    }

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
        // Only the first identity is logged, masked; a null or empty list logs null and the call
        // goes on.
        MonitoringIdentity firstIdentity = (identities != null && !identities.isEmpty()) ? identities.get(0) : null;
        Logger.INSTANCE.debug("Monitoring", "GetEngagement. LPMonitoringIdentity: " + Logger.INSTANCE.mask(firstIdentity) + ", SDE: " + Logger.INSTANCE.mask(sdeParams));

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

        EngagementRequestImpl request = new EngagementRequestImpl(
            context,
            identities,
            sdeParams,
            callback
        );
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
