package app.monitoring.settings;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Contains the account settings for the monitoring service
 */
public class MonitoringSettings
{

    private final String brandId;
    private final String appInstallationId;
    private String domain;
    private String endpoint;
    private String visitorId;
    private String sessionId;

    public MonitoringSettings(String brandId, String appInstallationId)
    {
        this.brandId = brandId;
        this.appInstallationId = appInstallationId;
    }

    /**
     * Callers must handle a null endpoint from this getter.
     */
    public final String getEndpoint()
    {
        return endpoint;
    }

    /**
     * Takes the monitoring domain from the account's service domains (CSDS); false when the
     * account has none or the settings lack their ids.
     */
    public boolean validate(HashMap<String, String> accountIds)
    {
        domain = accountIds.get("monitoring");
        return !TextUtils.isEmpty(domain) && !TextUtils.isEmpty(brandId) && !TextUtils.isEmpty(appInstallationId);
    }

    /** Keeps the visit and the connector id (endpoint) the service answered an engagement with. */
    public void setEngagement(String visitorId, String sessionId, String endpoint)
    {
        this.visitorId = visitorId;
        this.sessionId = sessionId;
        this.endpoint = endpoint;
    }

    public String getBrandId()
    {
        return brandId;
    }

    public String getAppInstallationId()
    {
        return appInstallationId;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getVisitorId()
    {
        return visitorId;
    }

    public String getSessionId()
    {
        return sessionId;
    }
}
