/*
 * Stand-in for the loggos service, which collects the SDK's analytics: POST
 * /api/loggos/log/?appName=... takes a JSON array of log entries and keeps them.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoggosApi implements BackendServer.Api {
    private final List<JSONObject> logs = new ArrayList<>();

    /** Every entry received so far, in order. */
    public synchronized List<JSONObject> getLogs() {
        return new ArrayList<>(logs);
    }

    @Override
    public synchronized MockResponse handle(RecordedRequest request, String path) throws Exception {
        if (!path.equals("/api/loggos/log/") || !request.getMethod().equals("POST")) {
            return null;
        }
        if (request.getRequestUrl().queryParameter("appName") == null) {
            return BackendServer.json(400, "{\"error\":\"appName missing\"}");
        }
        JSONArray entries = new JSONArray(request.getBody().readUtf8());
        for (int i = 0; i < entries.length(); i++) {
            logs.add(entries.getJSONObject(i));
        }
        return BackendServer.json(200, new JSONObject().put("received", entries.length()).toString());
    }
}
