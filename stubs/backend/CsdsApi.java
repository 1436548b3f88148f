/*
 * Known brands come from the backend.brands property, split on commas and trimmed. addBrand adds
 * more while running, and each request reads the current set.
 */
package backend;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service discovery: GET /csdr/account/{brand}/service/baseURI.json lists, for a known brand,
 * every service the SDK uses at this server's own address; an unknown brand gets an empty list.
 */
public final class CsdsApi implements BackendServer.Api {
    static final String[] SERVICES = {"idp", "asyncMessagingEnt", "leCdnDomain", "acCdnDomain", "loggos",
            "pusher", "msgHist", "swift", "smt", "monitoring"};

    private final Set<String> brands = ConcurrentHashMap.newKeySet();
    private final String host;

    CsdsApi(String host) {
        this.host = host;
        for (String brand : System.getProperty("backend.brands", "YOUR_BRAND_ID").split(",")) {
            brands.add(brand.trim());
        }
    }

    public void addBrand(String brandId) {
        brands.add(brandId);
    }

    public boolean isKnown(String brandId) {
        return brands.contains(brandId);
    }

    @Override
    public MockResponse handle(RecordedRequest request, String path) throws Exception {
        String[] parts = path.split("/");
        // /csdr/account/{brand}/service/baseURI.json
        if (parts.length != 6 || !parts[1].equals("csdr") || !parts[5].equals("baseURI.json")) {
            return null;
        }
        JSONArray baseUris = new JSONArray();
        if (brands.contains(parts[3])) {
            for (String service : SERVICES) {
                baseUris.put(new JSONObject().put("service", service).put("account", parts[3]).put("baseURI", host));
            }
        }
        return BackendServer.json(200, new JSONObject().put("baseURIs", baseUris).toString());
    }
}
