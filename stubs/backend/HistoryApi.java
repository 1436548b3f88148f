/*
 * Stand-in for the messaging history service (the "msgHist" service of CSDS): HTTPS JSON that
 * reads MessagingApi's state for the consumer of the "authorization: jwt <token>" header.
 *   GET /history/api/account/{brand}/conversations                {conversations:[details...]}
 *       the consumer's closed conversations, in the shape of the conversation notifications
 *   GET /history/api/account/{brand}/dialogs/{dialogId}/events    {events:[change...]}
 *       the events of a dialog of one of those conversations, as the event notifications carry them
 */
package backend;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HistoryApi implements BackendServer.Api {
    private final IdpApi idp;
    private final MessagingApi messaging;

    HistoryApi(IdpApi idp, MessagingApi messaging) {
        this.idp = idp;
        this.messaging = messaging;
    }

    @Override
    public MockResponse handle(RecordedRequest request, String path) throws Exception {
        String[] parts = path.split("/");
        if (parts.length < 6 || !parts[1].equals("history") || !"GET".equals(request.getMethod())) {
            return null;
        }
        String consumerId = idp.consumerOf(request);
        if (consumerId == null) {
            return BackendServer.json(401, "{\"error\":\"not authorized\"}");
        }
        JSONArray closed = new JSONArray();
        JSONArray all = messaging.conversations(parts[4]);
        for (int i = 0; i < all.length(); i++) {
            JSONObject conversation = all.getJSONObject(i);
            if (conversation.getString("state").equals("CLOSE")
                    && conversation.getJSONArray("participants").getJSONObject(0).getString("id").equals(consumerId)) {
                closed.put(conversation.put("consumerProfile", null));
            }
        }
        if (parts.length == 6 && parts[5].equals("conversations")) {
            return BackendServer.json(200, new JSONObject().put("conversations", closed).toString());
        }
        if (parts.length == 8 && parts[5].equals("dialogs") && parts[7].equals("events")) {
            if (!closed.toString().contains("\"dialogId\":\"" + parts[6] + "\"")) {
                return BackendServer.json(404, "{\"error\":\"no such dialog\"}");
            }
            return BackendServer.json(200, new JSONObject().put("events", messaging.events(parts[4], parts[6], 0)).toString());
        }
        return null;
    }
}
