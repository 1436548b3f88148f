package app.monitoring.request;

import android.content.Context;

import app.monitoring.MonitoringSdk;
import app.monitoring.Request;
import app.monitoring.identity.MonitoringIdentity;
import app.monitoring.model.EngagementParams;
import app.monitoring.settings.MonitoringSettings;

import java.util.List;

public abstract class EngagementRequest implements Request
{

    private final Context context;
    private final List<MonitoringIdentity> identities;

    private final String urlFormat;

    private final MonitoringSettings settings;

    private int version;

    public EngagementRequest(
        Context context,
        List<MonitoringIdentity> identities,
        EngagementParams sdeParams
    )
    {
        this.context = context;
        this.identities = identities;
        // Each %s takes one value, e.g. String.format(urlFormat, "1", "2") gives "&vid=1&sid=2".
        urlFormat = "&vid=%s&sid=%s";
        // Captures the settings reference once, at construction. A later replacement on the client
        // does not reach this request.
        settings = MonitoringSdk.INSTANCE.getClient().getSettings();
        version = 1;
    }
}
