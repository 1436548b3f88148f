package backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * Push service: devices register (/api/account/{brand}/device/register) and unregister
 * (/device/unregister) per brand, consumer and app; /device/badge answers how many pushes wait
 * unread for the authorized consumer.
 */
public final class PusherApi implements BackendServer.Api {
    private final IdpApi idp;
    private final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();
    private final Map<String, Integer> unread = new ConcurrentHashMap<>();

    PusherApi(IdpApi idp) {
        this.idp = idp;
    }

    /** The registration of a consumer's app for a brand, or null. */
    public JSONObject registration(String brandId, String consumerId, String appId) {
        return registrations.get(brandId + "/" + consumerId + "/" + appId);
    }

    /** Counts a push sent to the consumer, unread until the badge is reset. */
    public void countPush(String brandId, String consumerId) {
        unread.merge(brandId + "/" + consumerId, 1, Integer::sum);
    }

    @Override
    public MockResponse handle(RecordedRequest request, String path) throws Exception {
        String[] parts = path.split("/");
        // /api/account/{brand}/device/{action}
        if (parts.length != 6 || !parts[1].equals("api") || !parts[4].equals("device")) {
            return null;
        }
        String brand = parts[3];
        switch (parts[5]) {
            case "register": {
                String consumerId = idp.consumerOf(request);
                if (consumerId == null) {
                    return BackendServer.json(401, "{\"error\":\"not authorized\"}");
                }
                JSONObject body = new JSONObject(request.getBody().readUtf8()).put("consumerId", consumerId);
                registrations.put(brand + "/" + consumerId + "/" + body.optString("appId"), body);
                return BackendServer.json(200, "{\"registered\":true}");
            }
            case "unregister": {
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                JSONObject removed = registrations.remove(brand + "/" + body.optString("consumerId") + "/" + body.optString("appId"));
                return removed == null
                        ? BackendServer.json(404, "{\"statusCode\":404,\"error\":\"no such registration\"}")
                        : BackendServer.json(200, "{\"unregistered\":true}");
            }
            case "badge": {
                String consumerId = idp.consumerOf(request);
                if (consumerId == null) {
                    return BackendServer.json(401, "{\"error\":\"not authorized\"}");
                }
                return BackendServer.json(200, String.valueOf(unread.getOrDefault(brand + "/" + consumerId, 0)));
            }
            default:
                return null;
        }
    }
}
