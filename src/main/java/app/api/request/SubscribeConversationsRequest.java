/*
 * Builds the body of a subscription to one consumer's conversations of a brand and reads the
 * subscription id from the answer. The constructor's fields go out under different names. The
 * nested Response and Body fall back to 200 and null when the answer lacks them.
 */
package app.api.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes to the consumer's conversations of a brand, in the given states, from a version on.
 */
public class SubscribeConversationsRequest extends JsonRequest {
    private final String consumerId;
    private final long lastUpdate;
    private final long startVersion;
    private final String[] sourceIds;
    private final String brandId;
    private final int startIndex;
    private final String[] states;

    public SubscribeConversationsRequest(String consumerId, long lastUpdate, long startVersion, String[] sourceIds,
                                         String brandId, int startIndex, String[] states) {
        this.consumerId = consumerId;
        this.lastUpdate = lastUpdate;
        this.startVersion = startVersion;
        this.sourceIds = sourceIds;
        this.brandId = brandId;
        this.startIndex = startIndex;
        this.states = states;
    }

    @Override
    protected String getType() {
        return "cqm.SubscribeExConversations";
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // lastUpdate goes out as lastUpdateTime, startVersion as minVersion and states as
        // convState. The id and state arrays become JSON arrays in their given order.
        return new JSONObject().put("consumerId", consumerId).put("brandId", brandId)
                .put("lastUpdateTime", lastUpdate).put("minVersion", startVersion)
                .put("sourceIds", new JSONArray(sourceIds)).put("startIndex", startIndex)
                .put("convState", new JSONArray(states));
    }

    public static class Response {
        public final int statusCode;
        private final Body body;

        public Response(JSONObject json) {
            // A missing code counts as 200; a missing body still gives a Body, whose id is then
            // null.
            statusCode = json.optInt("code", 200);
            body = new Body(json.optJSONObject("body"));
        }

        public Body getBody() {
            return body;
        }

        public static class Body {
            public final String subscriptionId;

            Body(JSONObject json) {
                // Null when the body or its subscriptionId is missing.
                subscriptionId = json == null ? null : json.optString("subscriptionId", null);
            }
        }
    }
}
