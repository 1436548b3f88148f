/*
 * Keeps per-brand state in concurrent maps keyed by brand id: accounts and connection parameter
 * caches created by activate, credentials set separately, and service domains learned from CSDS.
 * Domains are held in memory and also written to preferences, so getServiceUrl can still answer
 * from preferences when memory has nothing. getConnectionUrl builds the messaging websocket
 * address from the asyncMessagingEnt domain, and getClientProperties describes this device to the
 * server.
 */
package app.messaging.accounts;

import android.os.Build;
import android.text.TextUtils;

import com.evdedex.infra.R;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.configuration.FeatureFlags;
import com.evdedex.infra.consumer.ConsumerManager;
import com.evdedex.infra.consumer.LpPreferences;
import com.evdedex.infra.message.Consumer;
import com.evdedex.infra.utils.SdkVersion;

import app.core.messaging.managers.ConsumerConfig;
import app.messaging.accounts.cache.ConnectionParamsCache;
import app.sdk.messaging.connection.ClientPropertiesEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The brands the SDK works with: each one's credentials, service domains (from CSDS, also kept
 * in preferences under the service name), account state and connection parameters.
 */
public class AccountsController {

    /** A brand's account. */
    public static class Account {
        /**
         * appId is fixed at activation from ConsumerConfig; the other fields start as null or
         * false until set.
         */
        private final String appId;
        private String connectorId;
        private boolean idpCompleted;
        private boolean autoMessagesEnabled;

        Account(String appId) {
            this.appId = appId;
        }

        public String getConnectorId() {
            return connectorId;
        }

        public void setConnectorId(String connectorId) {
            this.connectorId = connectorId;
        }

        /** Whether the account masks the consumer's messages (the setting enable_client_only_masking). */
        public boolean isSecure() {
            // Reads a global feature flag, so every account gives the same answer whatever its
            // brand.
            return FeatureFlags.getBoolean(R.bool.enable_client_only_masking);
        }

        /** Whether the brand uses the legacy push endpoints. */
        public boolean isLegacy() {
            return false;
        }

        public String getAppId() {
            return appId;
        }

        public void markIdpCompleted() {
            idpCompleted = true;
        }

        public boolean isIdpCompleted() {
            return idpCompleted;
        }

        public void setAutoMessagesEnabled(boolean enabled) {
            autoMessagesEnabled = enabled;
        }

        public boolean isAutoMessagesEnabled() {
            return autoMessagesEnabled;
        }
    }

    private final ConsumerConfig config;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, AuthCredentials> credentials = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> domains = new ConcurrentHashMap<>();
    private final Map<String, ConnectionParamsCache> connectionParams = new ConcurrentHashMap<>();
    private final ClientPropertiesEncoder encoder = new ClientPropertiesEncoder();

    public AccountsController(ConsumerConfig config) {
        this.config = config;
    }

    public void activate(String brandId) {
        // computeIfAbsent makes activation repeatable: a second call for the same brand keeps the
        // existing account, with its flags, and the existing cache.
        accounts.computeIfAbsent(brandId, id -> new Account(config.getAppId()));
        connectionParams.computeIfAbsent(brandId, id -> new ConnectionParamsCache());
    }

    public boolean hasBrand(String brandId) {
        return accounts.containsKey(brandId);
    }

    /** The brand's account, or null for a brand never activated. */
    public Account getAccount(String brandId) {
        return accounts.get(brandId);
    }

    public void setCredentials(String brandId, AuthCredentials authCredentials) {
        // A null credentials object is ignored, so it can never clear credentials stored before.
        if (authCredentials != null) {
            credentials.put(brandId, authCredentials);
        }
    }

    public AuthCredentials getCredentials(String brandId) {
        return credentials.get(brandId);
    }

    public List<String> getCertificatePinningKeys(String brandId) {
        AuthCredentials brandCredentials = credentials.get(brandId);
        // A brand with no credentials gets a new empty list rather than null.
        return brandCredentials != null ? brandCredentials.getPinningKeys() : new ArrayList<>();
    }

    /**
     * Stores the brand's service domains; true when they differ from domains stored before (a
     * first store is no change).
     */
    public boolean updateCsdsDomains(String brandId, HashMap<String, String> newDomains) {
        // A copy is stored, so later changes to the caller's map do not reach it; put returns the
        // brand's previous map, or null on the first store.
        Map<String, String> previous = domains.put(brandId, new HashMap<>(newDomains));
        for (Map.Entry<String, String> domain : newDomains.entrySet()) {
            // Each domain is also saved in preferences, keyed by service name and brand, for
            // getServiceUrl to fall back on.
            LpPreferences.getInstance().putString(domain.getKey(), brandId, domain.getValue());
        }
        // Example: storing {a=x} first returns false, then {a=y} returns true, then {a=y} again
        // returns false; a previously stored empty map also counts as no change.
        return previous != null && !previous.isEmpty() && !previous.equals(newDomains);
    }

    /** The host of the brand's service from CSDS, else as stored in preferences; null when unknown. */
    public String getServiceUrl(String brandId, String service) {
        Map<String, String> brandDomains = domains.get(brandId);
        String host = brandDomains != null ? brandDomains.get(service) : null;
        // Memory wins over preferences, and a service missing from the brand's map still falls
        // through to preferences, with null as the default.
        return host != null ? host : LpPreferences.getInstance().getString(service, brandId, null);
    }

    /** The brand's messaging socket URL, or null before its asyncMessagingEnt domain is known. */
    public String getConnectionUrl(String brandId) {
        String host = getServiceUrl(brandId, "asyncMessagingEnt");
        // An empty host counts as unknown, just like null.
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        return "wss://" + host + "/ws_api/account/" + brandId + "/messaging/consumer?v=3";
    }

    public ConnectionParamsCache getConnectionParamsCache(String brandId) {
        return connectionParams.get(brandId);
    }

    /** The consumer's token from the IDP, or null before login. */
    public String getJwt(String brandId) {
        // A missing consumer manager and a missing consumer both give null.
        ConsumerManager consumerManager = SdkComponents.instance.getConsumerManager();
        Consumer consumer = consumerManager != null ? consumerManager.getConsumer() : null;
        return consumer != null ? consumer.getLpToken() : null;
    }

    public ClientPropertiesEncoder getEncoder() {
        return encoder;
    }

    /** What the socket tells the server about this client. */
    public Object getClientProperties(String brandId) {
        try {
            // osVersion is the numeric API level written as a string, not the release name.
            return new JSONObject().put("appId", config.getAppId()).put("deviceFamily", "MOBILE")
                    .put("os", "ANDROID").put("osVersion", String.valueOf(Build.VERSION.SDK_INT))
                    .put("integrationVersion", SdkVersion.SDK_VERSION);
        } catch (JSONException e) {
            // JSONObject.put throws only for a null name or a non-finite number, which these
            // literal keys and string values cannot be, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
