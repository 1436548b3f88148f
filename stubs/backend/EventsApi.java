/*
 * A request passes once IdpApi maps its token to a consumer. Each posted event is stored with the
 * path's brand as brandId.
 */
package backend;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event manager: POST /api/account/{brand}/events with a consumer's token stores the delivery,
 * read and conversation events it carries.
 */
public final class EventsApi implements BackendServer.Api {
    private final IdpApi idp;
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();

    EventsApi(IdpApi idp) {
        this.idp = idp;
    }

    public List<JSONObject> events() {
        return events;
    }

    @Override
    public MockResponse handle(RecordedRequest request, String path) throws Exception {
        String[] parts = path.split("/");
        if (parts.length != 5 || !parts[1].equals("api") || !parts[4].equals("events")) {
            return null;
        }
        if (idp.consumerOf(request) == null) {
            return BackendServer.json(401, "{\"error\":\"not authorized\"}");
        }
        JSONArray posted = new JSONObject(request.getBody().readUtf8()).getJSONArray("events");
        for (int i = 0; i < posted.length(); i++) {
            events.add(posted.getJSONObject(i).put("brandId", parts[3]));
        }
        return new MockResponse().setResponseCode(200).setBody("stored " + posted.length());
    }
}
