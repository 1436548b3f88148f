/*
 * Checks how AnalyticsService queues SDK events and uploads them to the Loggos endpoint of the
 * shared backend, reading back what arrived by filtering the server's stored logs on accountID.
 * setUp clears the cached Loggos client in SdkComponents by reflection, so each test has the
 * client initialized anew, either from a Loggos domain saved in LpPreferences or by calling
 * initialize directly. Uploads run in the background, so tests poll: awaitLogs waits for a count
 * of logs, and awaitUploadDone waits on the service's private uploadInProgress flag before a test
 * forces another send with sendAnalyticsDataToLoggos(false).
 */
package com.evdedex.infra.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evdedex.infra.CampaignInfo;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.analytics.events.SdkEventsLogger;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.auth.AuthType;
import com.evdedex.infra.consumer.LpPreferences;
import com.evdedex.infra.message.PushMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.LoggosApi;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        SdkComponents.instance.init(app);
        server = BackendServer.shared();
        // Each test starts with a Loggos client that is not initialized.
        Field loggos = SdkComponents.class.getDeclaredField("loggos");
        loggos.setAccessible(true);
        loggos.set(SdkComponents.instance, null);
    }

    /**
     * Each test uses its own brand id, and this filter keeps its checks to the logs of that brand.
     */
    private List<JSONObject> logsOf(String brandId) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject log : server.api(LoggosApi.class).getLogs()) {
            if (brandId.equals(log.optString("accountID"))) {
                found.add(log);
            }
        }
        return found;
    }

    private List<JSONObject> awaitLogs(String brandId, int count) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to ten seconds; on timeout it returns whatever arrived, so the
        // caller's size assertion reports the shortfall.
        while (logsOf(brandId).size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        return logsOf(brandId);
    }

    /** An upload in flight makes later sends, even of immediate events, wait for the next one. */
    private static void awaitUploadDone(AnalyticsService service) throws Exception {
        Field inProgress = AnalyticsService.class.getDeclaredField("uploadInProgress");
        inProgress.setAccessible(true);
        // Gives up after 200 checks, about ten seconds, without failing; the caller's next
        // assertion shows whether the upload really ended.
        for (int i = 0; i < 200 && (boolean) inProgress.get(service); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * A new service per test, separate from the one AnalyticsServices hands out.
     */
    private AnalyticsService serviceFor(String brandId) {
        AnalyticsService service = new AnalyticsService();
        service.init(app, brandId, "app");
        return service;
    }

    @Test
    public void sdkEventsAreBatchedToLoggos() throws Exception {
        // Saving the Loggos domain for the brand first lets the service initialize its client from
        // preferences when it uploads.
        LpPreferences.getInstance().putString("loggos", "brandF1", server.getHost());
        AnalyticsServices.getAnalyticsService().init(app, "brandF1", "appF1");
        SdkEventsLogger logger = SdkEventsLogger.Companion.getInstance();
        for (int i = 0; i < 9; i++) {
            logger.logSetUserProfile(ProtocolVersion.VERSION_2, "brandF1", false, true, false, true, null);
        }
        // The nine profile events are still only queued; nothing reaches the server until the
        // show-conversation event is logged, after which all ten arrive in logging order.
        assertTrue(logsOf("brandF1").isEmpty());
        logger.logShowConversation(ProtocolVersion.VERSION_3, new AuthCredentials(AuthType.AUTH), true, false, "not ready");
        List<JSONObject> logs = awaitLogs("brandF1", 10);
        assertEquals(10, logs.size());
        assertTrue(logs.get(0).getBoolean("has_first_name"));
        JSONObject last = logs.get(9);
        assertEquals("lpf_show_conversation_lp_control", last.getString("actionName"));
        assertEquals("AUTH", last.getString("auth_type"));
        assertEquals("not ready", last.getString("error"));
        assertEquals("appF1", last.getString("hostAppName"));
        assertEquals("5.8.0", last.getString("sdkVersion"));
        // Needed before the push event: as awaitUploadDone notes, an event logged while this
        // upload is in flight would wait for the next upload.
        awaitUploadDone(AnalyticsServices.getAnalyticsService());

        PushMessage push = new PushMessage("brandF1", "agent", "hi");
        // With campaign info attached, the push log must be marked as an outbound campaign push.
        push.setAppInfo(new CampaignInfo(1L, 2L, true));
        logger.logHandlePushMessage(ProtocolVersion.VERSION_2, app, "brandF1", true, push, null);
        JSONObject pushLog = awaitLogs("brandF1", 11).get(10);
        assertEquals("lpf_handle_push", pushLog.getString("actionName"));
        assertTrue(pushLog.getBoolean("is_outbound_campaign_push"));
    }

    @Test
    public void uploadWaitsForTheLoggosDomainThenInitializesAndRetries() throws Exception {
        AnalyticsService service = serviceFor("brandRetry");
        // Logged before any Loggos domain is saved for the brand, so its upload cannot start yet;
        // the next event's upload, once the domain is known, initializes the client and sends
        // both.
        service.logUserEvent(new AnalyticsEvent(LpfCommand.LOGOUT));
        LpPreferences.getInstance().putString("loggos", "brandRetry", server.getHost());
        service.logUserEvent(new AnalyticsEvent(LpfCommand.HANDLE_PUSH));
        assertEquals(2, awaitLogs("brandRetry", 2).size());
    }

    @Test
    public void failedUploadKeepsTheEvents() throws Exception {
        AnalyticsService service = serviceFor("brandFail");
        // With the client pointed at the "/down" path, the first upload does not succeed; the
        // event stays queued, and after re-initializing with the real host a forced send delivers
        // it.
        SdkComponents.instance.getLoggos().initialize(server.getHost() + "/down", "brandFail", new ArrayList<>());
        service.logUserEvent(new AnalyticsEvent(LpfCommand.LOGOUT));
        awaitUploadDone(service);
        SdkComponents.instance.getLoggos().initialize(server.getHost(), "brandFail", new ArrayList<>());
        service.sendAnalyticsDataToLoggos(false);
        assertEquals("lpf_logout", awaitLogs("brandFail", 1).get(0).getString("actionName"));
    }

    @Test
    public void eventsQueuedDuringAnUploadAreSentNext() throws Exception {
        AnalyticsService service = serviceFor("brandDuring");
        SdkComponents.instance.getLoggos().initialize(server.getHost(), "brandDuring", new ArrayList<>());
        // The server takes the upload of the logout only once the three later events are queued.
        synchronized (server.api(LoggosApi.class)) {
            service.logUserEvent(new AnalyticsEvent(LpfCommand.LOGOUT));
            for (int i = 0; i < 3; i++) {
                service.logUserEvent(new AnalyticsEvent(LpfCommand.RECONNECT));
            }
        }
        // Only the logout is in the first upload; the three reconnects queued behind it go out
        // once awaitUploadDone sees it finish and a send is forced, and they arrive after it.
        assertEquals(1, awaitLogs("brandDuring", 1).size());
        awaitUploadDone(service);
        service.sendAnalyticsDataToLoggos(false);
        List<JSONObject> logs = awaitLogs("brandDuring", 4);
        assertEquals(4, logs.size());
        assertEquals("lpf_reconnect", logs.get(3).getString("actionName"));
    }

    @Test
    public void uploadWithNoEventsDoesNotBlockLaterOnes() throws Exception {
        AnalyticsService service = serviceFor("brandEmpty");
        SdkComponents.instance.getLoggos().initialize(server.getHost(), "brandEmpty", new ArrayList<>());
        // A send with nothing queued must still clear the in-progress state, or the push logged
        // right after would never be uploaded.
        service.sendAnalyticsDataToLoggos(false);
        service.logUserEvent(new AnalyticsEvent(LpfCommand.HANDLE_PUSH));
        assertEquals(1, awaitLogs("brandEmpty", 1).size());
    }
}
