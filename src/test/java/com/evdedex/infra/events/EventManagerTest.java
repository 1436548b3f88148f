/*
 * Drives EventManager against a test backend whose events() list collects what it receives. An
 * event logged before any consumer has logged in stays in the "lp_log_shared_pref" store even
 * after the domain is known. The UN_AUTH login of the observed ConsumerManager then lets the
 * cached event go out. After that, a conversation event is sent at once, while a read event logged
 * just before it stays cached. Only the events that were sent are removed from the brand's cache
 * set.
 */
package com.evdedex.infra.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.auth.AuthType;
import com.evdedex.infra.consumer.ConsumerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import backend.Await;
import backend.BackendServer;
import backend.EventsApi;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    private static long countFor(List<JSONObject> events, String transactionId) {
        // Counting by transactionId lets the assertions ignore any other events the backend list
        // holds.
        return events.stream().filter(e -> transactionId.equals(e.optString("transactionId"))).count();
    }

    @Test
    public void eventsAreCachedUntilTokenAndDomainAreKnown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SdkComponents.instance.init(context);
        BackendServer server = BackendServer.shared();
        // The list is fetched once and read again after each send, so the test relies on it
        // showing later arrivals.
        List<JSONObject> stored = server.api(EventsApi.class).events();

        EventManager events = new EventManager();
        events.init(context, "brand-events", "app");
        ConsumerManager consumers = new ConsumerManager(context, "brand-events");
        events.observeConsumer(consumers);
        events.logEvent("brand-events", "tx-delivery", true, EventType.DELIVERY, null, null, context);
        events.setDomain(server.getHost());
        // The fixed wait gives a premature send time to happen, so a zero count means the event
        // was held, not merely late.
        Thread.sleep(200);
        assertEquals(0, countFor(stored, "tx-delivery"));

        // Logging in supplies the token that, together with the domain set above, releases the
        // cached delivery event; Await.until polls until it arrives.
        consumers.login(new AuthCredentials(AuthType.UN_AUTH), server.getHost(), "5.8.0", Collections.emptyList(), "app", null);
        Await.until(() -> countFor(stored, "tx-delivery") == 1);
        JSONObject delivered = stored.stream().filter(e -> "tx-delivery".equals(e.optString("transactionId"))).findFirst().get();
        assertEquals("delivery", delivered.getString("eventType"));
        assertTrue(delivered.getBoolean("value"));

        // A conversation event goes out at once; the cache was cleared after the first send.
        events.logEvent("brand-events", "tx-read", true, EventType.READ, null, null, context);
        // setConversationId returns the manager, so the conversation event is logged on the same
        // instance.
        events.setConversationId("conv-1").logEvent("brand-events", "tx-conversation", false, EventType.CONVERSATION, "E1", "closed", context);
        Await.until(() -> countFor(stored, "tx-conversation") == 1);
        // The delivery event must not be sent a second time along with the conversation event.
        assertEquals(1, countFor(stored, "tx-delivery"));
        // Only the events sent leave the cache: the read event waits for the next send.
        SharedPreferences cache = context.getSharedPreferences("lp_log_shared_pref", 0);
        // The cache key is the prefix "log_service_type_event_manager::" plus the brand; the wait
        // lasts until the sent conversation event has left that set.
        Await.until(() -> !cache.getStringSet("log_service_type_event_manager::brand-events", Collections.emptySet()).toString().contains("tx-conversation"));
        Set<String> left = cache.getStringSet("log_service_type_event_manager::brand-events", Collections.emptySet());
        assertEquals(1, left.size());
        assertTrue(left.iterator().next().contains("tx-read"));
        assertEquals(0, countFor(stored, "tx-read"));
    }
}
