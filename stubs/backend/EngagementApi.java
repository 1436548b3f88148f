package backend;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Monitoring service: POST /api/account/{brand}/app/{installationId}/engagement with the
 * consumer's identities answers the engagement of a known brand: the connector id it keeps per
 * brand and identity, and the visit (visitorId, sessionId), kept when the request names one (vid, sid).
 */
public final class EngagementApi implements BackendServer.Api {
    private final CsdsApi csds;
    private final Map<String, String> connectors = new ConcurrentHashMap<>();

    EngagementApi(CsdsApi csds) {
        this.csds = csds;
    }

    /** The connector id the brand's engagements for the identity get, or null before the first. */
    public String connectorId(String brandId, String consumerId, String issuer) {
        return connectors.get(brandId + "/" + consumerId + "/" + issuer);
    }

    @Override
    public MockResponse handle(RecordedRequest request, String path) throws Exception {
        String[] parts = path.split("/");
        // /api/account/{brand}/app/{installationId}/engagement
        if (parts.length != 7 || !parts[1].equals("api") || !parts[4].equals("app") || !parts[6].equals("engagement")) {
            return null;
        }
        if (!csds.isKnown(parts[3])) {
            return BackendServer.json(404, "{\"error\":\"unknown brand\"}");
        }
        JSONArray identities = new JSONObject(request.getBody().readUtf8()).optJSONArray("identities");
        if (identities == null || identities.length() == 0) {
            return BackendServer.json(400, "{\"error\":\"no identity\"}");
        }
        JSONObject identity = identities.getJSONObject(0);
        String connectorId = connectors.computeIfAbsent(parts[3] + "/" + identity.optString("consumerId") + "/"
                + identity.optString("issuer"), key -> UUID.randomUUID().toString());
        String visitorId = request.getRequestUrl().queryParameter("vid");
        String sessionId = request.getRequestUrl().queryParameter("sid");
        return BackendServer.json(200, new JSONObject().put("connectorId", connectorId)
                .put("visitorId", visitorId != null ? visitorId : UUID.randomUUID().toString())
                .put("sessionId", sessionId != null ? sessionId : UUID.randomUUID().toString()).toString());
    }
}
