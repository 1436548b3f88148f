/*
 * Drives the monitoring SDK singleton end to end against the shared in-process backend: each test
 * initializes it with a brand and installation id, then asks for an engagement and checks what
 * reaches the callbacks. Outcome turns both callback interfaces into one future that completes
 * with the first result or error, so a test can block on it. setUp rebuilds the SDK components and
 * resets the client's initialized flag by reflection, because MonitoringSdk.INSTANCE is shared by
 * every test. Initialization reaches the test server through a Context whose resources return the
 * server's host for the CSDS domain string.
 */
package app.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.evdedex.infra.R;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.callbacks.InitCallback;

import app.monitoring.callbacks.EngagementCallback;
import app.monitoring.callbacks.EngagementError;
import app.monitoring.identity.MonitoringIdentity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.EngagementApi;

/** Monitoring's engagement for an unauthenticated consumer, fetched from the server's monitoring part. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    /**
     * The same singleton in every test instance, which is why setUp has to reset its client before
     * each test.
     */
    private final MonitoringSdk sdk = MonitoringSdk.INSTANCE;

    /** What a call ended in: the result, or the error (with its exception). */
    static class Outcome extends CompletableFuture<Object> implements InitCallback, EngagementCallback {
        @Override
        public void onInitSucceed() {
            // A successful init completes with the fixed string "initialized", which the tests
            // compare against; a failed one completes with the exception object itself, so callers
            // cast the result to tell the two apart.
            complete("initialized");
        }

        @Override
        public void onInitFailed(Exception error) {
            complete(error);
        }

        @Override
        public void onSuccess(Object connectorId) {
            complete(connectorId);
        }

        @Override
        public void onError(EngagementError error, Exception exception) {
            // Errors become text such as "NOT_INITIALIZED" or "REQUEST_ERROR: " followed by the
            // exception message when there is one; failuresReachTheCallbacks matches on these
            // prefixes.
            complete(error + (exception != null ? ": " + exception.getMessage() : ""));
        }

        Object await() throws Exception {
            // Waits at most ten seconds, so a callback that never fires ends in a TimeoutException
            // and fails the test; only the first complete call sets the value.
            return get(10, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkComponents.instance.init(RuntimeEnvironment.getApplication());
        BackendServer.shared();
        // Forcing initialized back to false makes every test start as if the SDK had never been
        // initialized; without it, the first fetch in failuresReachTheCallbacks could not see
        // NOT_INITIALIZED after the other test ran.
        Field initialized = MonitoringClient.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(sdk.getClient(), false);
    }

    /** The app's context with its CSDS host at this run's server (the resource names the default port). */
    static Context withCsds(String host) {
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Only csds_domain is overridden; every other string lookup falls through to the
                // application's own resources.
                return id == R.string.csds_domain ? host : super.getString(id);
            }
        };
        // The wrapper hands out the patched resources, so code that reads the CSDS domain from
        // this context gets the test server's host, port included.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    private Object initialize(String brandId, String installationId) throws Exception {
        Outcome outcome = new Outcome();
        sdk.initialize(withCsds(BackendServer.shared().getHost()), brandId, installationId, outcome);
        return outcome.await();
    }

    private Object fetch(MonitoringIdentity identity) throws Exception {
        Outcome outcome = new Outcome();
        // One identity, null for the third argument, and the Outcome as callback; the result is
        // the connector id or the error text.
        sdk.fetchEngagement(RuntimeEnvironment.getApplication(), Collections.singletonList(identity), null, outcome);
        return outcome.await();
    }

    @Test
    public void engagementGivesTheBrandsConnectorId() throws Exception {
        assertEquals("initialized", initialize("YOUR_BRAND_ID", "install-1"));
        assertTrue(sdk.isInitialized());
        Object connectorId = fetch(new MonitoringIdentity());
        // The expected connector id is asked of the server's engagement API for this brand with
        // two empty arguments, and the same value must also be stored as the client's endpoint.
        assertEquals(BackendServer.shared().api(EngagementApi.class).connectorId("YOUR_BRAND_ID", "", ""), connectorId);
        assertEquals(connectorId, sdk.getClient().getSettings().getEndpoint());
        // The next engagement goes with the visit the first one opened, and keeps the connector.
        String visitorId = sdk.getClient().getSettings().getVisitorId();
        assertNotNull(visitorId);
        assertEquals(connectorId, fetch(new MonitoringIdentity()));
        assertEquals(visitorId, sdk.getClient().getSettings().getVisitorId());
    }

    @Test
    public void failuresReachTheCallbacks() throws Exception {
        // Before any successful init, a fetch fails with NOT_INITIALIZED.
        assertEquals("NOT_INITIALIZED", fetch(new MonitoringIdentity()));
        assertTrue(((Exception) initialize("no-such-brand", "install-1")).getMessage().contains("Brand not found"));
        // An empty installation id ends in an exception whose message starts with CSDS_ERROR, and
        // neither failure leaves the SDK initialized, as the next fetch shows.
        assertTrue(((Exception) initialize("YOUR_BRAND_ID", "")).getMessage().startsWith("CSDS_ERROR"));
        assertEquals("NOT_INITIALIZED", fetch(new MonitoringIdentity()));

        // The brand is added on the CSDS API so init succeeds; fetching with an empty identity
        // list then gets a 400 response, reported as REQUEST_ERROR with that code in the message.
        BackendServer.shared().api(backend.CsdsApi.class).addBrand("brand-gone");
        assertEquals("initialized", initialize("brand-gone", "install-2"));
        Outcome outcome = new Outcome();
        sdk.fetchEngagement(RuntimeEnvironment.getApplication(), Collections.emptyList(), null, outcome);
        assertTrue(((String) outcome.await()).startsWith("REQUEST_ERROR: Request failed, response code: 400"));
    }
}
