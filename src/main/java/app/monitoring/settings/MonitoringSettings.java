package app.monitoring.settings;

import java.util.HashMap;

/**
 * Contains the account settings for the monitoring service
 */
public class MonitoringSettings
{

    /**
     * Callers must handle a null endpoint from this getter.
     */
    public final String getEndpoint()
    {
        return null;
    }

    public boolean validate(HashMap<String, String> accountIds)
    {
        return false;
    }
}
