package backend;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuration the SDK reads while it connects: the CDN's mobile configuration
 * (/mobile/configuration/androidConfig.json), each brand's site settings
 * (/api/account/{brand}/configuration/setting/accountproperties) and the tag service's features
 * (/api/account/{account}/lptag/features). Values are state that a run may change; the event
 * manager's domain is this server unless a run sets it.
 */
public final class ConfigApi implements BackendServer.Api {
    private final Map<String, Object> mobileConfiguration = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> siteSettings = new ConcurrentHashMap<>();
    private final Map<String, Boolean> autoMessages = new ConcurrentHashMap<>();
    private final String host;

    ConfigApi(String host) {
        this.host = host;
        mobileConfiguration.put("enablePhotoSharing", true);
        mobileConfiguration.put("android_SDK_min_version", "5.0.0");
    }

    public void setMobileConfiguration(String key, Object value) {
        mobileConfiguration.put(key, value);
    }

    public void setSiteSetting(String brandId, String id, String value) {
        siteSettings.computeIfAbsent(brandId, brand -> new LinkedHashMap<>()).put(id, value);
    }

    public void setAutoMessages(String accountId, boolean enabled) {
        autoMessages.put(accountId, enabled);
    }

    @Override
    public MockResponse handle(RecordedRequest request, String path) throws Exception {
        if (path.equals("/mobile/configuration/androidConfig.json")) {
            return BackendServer.json(200, new JSONObject(mobileConfiguration).toString());
        }
        String[] parts = path.split("/");
        if (parts.length == 7 && parts[1].equals("api") && path.endsWith("/configuration/setting/accountproperties")) {
            JSONArray settings = new JSONArray();
            // The event manager is this server, as every service of service discovery is.
            Map<String, String> brandSettings = new LinkedHashMap<>(siteSettings.getOrDefault(parts[3], new LinkedHashMap<>()));
            brandSettings.putIfAbsent("messaging.sdk.event.manager.domain", host);
            for (Map.Entry<String, String> setting : brandSettings.entrySet()) {
                settings.put(new JSONObject().put("id", setting.getKey())
                        .put("propertyValue", new JSONObject().put("value", setting.getValue())));
            }
            return BackendServer.json(200, settings.toString());
        }
        if (parts.length == 6 && parts[1].equals("api") && path.endsWith("/lptag/features")) {
            return BackendServer.json(200, new JSONObject().put("maxRetries", 0).put("retryTimeout", 0)
                    .put("autoMessages", autoMessages.getOrDefault(parts[3], false)).toString());
        }
        return null;
    }
}
