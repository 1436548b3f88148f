/*
 * Contract for one call to the monitoring service: the target URL, the JSON body, and the
 * callbacks that receive the service's answer or a failure.
 */
package app.monitoring;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request the monitoring SDK sends to its service.
 */
public interface Request {

    String getUrl();

    JSONObject getBody() throws JSONException;

    /** Hears the service's answer. */
    void onResponse(String response);

    void onFailure(Exception exception);
}
