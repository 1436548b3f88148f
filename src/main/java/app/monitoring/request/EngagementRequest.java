/*
 * Builds the URL and JSON body of an engagement request from the given identities and the settings
 * held by the shared client; subclasses supply onResponse and onFailure. The settings object is
 * captured at construction, so the client must be initialized first. getUrl reads it at each call,
 * and so picks up visitor and session ids stored by earlier answers.
 */
package app.monitoring.request;

import android.content.Context;

import app.monitoring.MonitoringSdk;
import app.monitoring.Request;
import app.monitoring.identity.MonitoringIdentity;
import app.monitoring.model.EngagementParams;
import app.monitoring.settings.MonitoringSettings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
        urlFormat = "&vid=%s&sid=%s";
        settings = MonitoringSdk.INSTANCE.getClient().getSettings();
        version = 1;
    }

    /**
     * The engagement URL of the brand's app installation; once the service has named a visit, its
     * visitor and session ids go along.
     */
    @Override
    public String getUrl()
    {
        String url = "https://" + settings.getDomain() + "/api/account/" + settings.getBrandId() + "/app/"
                + settings.getAppInstallationId() + "/engagement?v=" + version;
        return settings.getVisitorId() == null ? url : url + String.format(urlFormat, settings.getVisitorId(), settings.getSessionId());
    }

    @Override
    public JSONObject getBody() throws JSONException
    {
        JSONArray consumers = new JSONArray();
        // A null identity list yields an empty identities array rather than an error.
        if (identities != null)
        {
            for (MonitoringIdentity identity : identities)
            {
                consumers.put(identity.toJson());
            }
        }
        return new JSONObject().put("identities", consumers);
    }

    protected MonitoringSettings getSettings()
    {
        return settings;
    }
}
