/*
 * Runs each HTTP request class used to connect a brand (CSDS lookup, configuration, site settings,
 * LPTag and certificate pinning) against the shared backend and blocks on the result. Result
 * adapts ResponseCallback to a CompletableFuture: success completes it and an error completes it
 * exceptionally, so await throws ExecutionException whose cause is the request's own exception.
 * Server state such as site settings is set through the backend's APIs before the requests run.
 */
package com.evdedex.infra.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.message.StreamState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import backend.BackendServer;
import backend.ConfigApi;

/** The HTTP steps of connecting a brand, each as its request class runs against the server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRequestsTest {
    private BackendServer server;

    static class Result<T> extends CompletableFuture<T> implements ResponseCallback<T, Exception> {
        @Override
        public void onSuccess(T result) {
            complete(result);
        }

        @Override
        public void onError(Exception error) {
            completeExceptionally(error);
        }

        T await() throws Exception {
            // Ten-second limit, after which a TimeoutException fails the test.
            return get(10, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkComponents.instance.init(RuntimeEnvironment.getApplication());
        server = BackendServer.shared();
    }

    @Test
    public void csdsListsServicesAndRefusesUnknownBrands() throws Exception {
        Result<HashMap<String, String>> known = new Result<>();
        new CsdsRequest(server.getHost(), "YOUR_BRAND_ID", Collections.emptyList(), known).execute();
        // The CSDS answer maps service names to domains; the test server gives its own host for
        // both idp and asyncMessagingEnt.
        assertEquals(server.getHost(), known.await().get("idp"));
        assertEquals(server.getHost(), known.await().get("asyncMessagingEnt"));

        Result<HashMap<String, String>> unknown = new Result<>();
        new CsdsRequest(server.getHost(), "no-such-brand", Collections.emptyList(), unknown).execute();
        // Success counts as failure here: await must throw, and the cause's message must mention
        // the missing brand.
        try {
            unknown.await();
            throw new AssertionError("unknown brand accepted");
        } catch (ExecutionException e) {
            assertTrue(e.getCause().getMessage().contains("Brand not found"));
        }
    }

    @Test
    public void configurationSiteSettingsAndLptag() throws Exception {
        ConfigApi config = server.api(ConfigApi.class);
        // What is set here is what the site settings request must return: its first entry is this
        // setting with value "false".
        config.setSiteSetting("brand-config", "messaging.file.sharing.enabled", "false");
        // The LPTag flag checked below must be true after auto messages are enabled for this
        // brand.
        config.setAutoMessages("brand-config", true);

        Result<String> configuration = new Result<>();
        new ConfigurationRequest(server.getHost(), Collections.emptyList(), configuration).execute();
        assertTrue(new JSONObject(configuration.await()).has("android_SDK_min_version"));

        Result<String> siteSettings = new Result<>();
        new SiteSettingsRequest(server.getHost(), "brand-config", Collections.emptyList(), siteSettings).execute();
        JSONObject setting = new JSONArray(siteSettings.await()).getJSONObject(0);
        assertEquals("messaging.file.sharing.enabled", setting.getString("id"));
        assertEquals("false", setting.getJSONObject("propertyValue").getString("value"));

        Result<StreamState> lptag = new Result<>();
        new LptagRequest("brand-config", "brand-config", Collections.emptyList(), lptag).execute();
        assertTrue(lptag.await().isFlag());
        assertEquals(0, lptag.await().getMessageCount());
    }

    @Test
    public void aPinThatTheServerDoesNotMatchIsRefused() throws Exception {
        Result<String> pinned = new Result<>();
        // A pin that the server's certificate does not match must stop the request, with an
        // SSLPeerUnverifiedException as the cause.
        new ConfigurationRequest(server.getHost(), Collections.singletonList("sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="), pinned).execute();
        try {
            pinned.await();
            throw new AssertionError("pin not checked");
        } catch (ExecutionException e) {
            assertFalse(e.getCause().getMessage(), !(e.getCause() instanceof SSLPeerUnverifiedException));
        }
    }
}
