package app.monitoring.identity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity that the SDE will be retrieved for.
 */
public final class MonitoringIdentity
{

    /**
     * unique id that identifies the identity that the SDE will be retrieved for
     */
    private final String consumerId;

    /**
     * the issuer of the unique id
     */
    private final String issuer;

    /**
     * Both fields are empty strings, not null, in the no-argument form.
     */
    public MonitoringIdentity()
    {
        this("", "");
    }

    /**
     * Arguments are stored as given. Null is accepted and prints as "null" in toString.
     */
    public MonitoringIdentity(String consumerId, String issuer)
    {
        this.consumerId = consumerId;
        this.issuer = issuer;
    }

    public JSONObject toJson() throws JSONException
    {
        return new JSONObject().put("consumerId", consumerId).put("issuer", issuer);
    }

    @Override
    public String toString()
    {
        return "{consumerId=" + consumerId + ", issuer=" + issuer + "}";
    }
}
