/*
 * Tests three preference-backed stores: the per-brand push message cache and its expiry, consumer
 * auth data stored sealed, and the per-brand event sets of the preferences EventManager together
 * with LogPreferences. setUp nulls the static preferences of PushMessagePreferences and the
 * AuthPreferences instance, so each test binds them anew to the current application.
 */
package com.evdedex.infra.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdedex.infra.CampaignInfo;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.auth.AuthType;
import com.evdedex.infra.message.Consumer;
import com.evdedex.infra.message.PushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkComponents.instance.init(context);
        // Both stores keep the first app's preferences for the life of the process.
        Field prefs = PushMessagePreferences.class.getDeclaredField("preferences");
        prefs.setAccessible(true);
        prefs.set(null, null);
        Field auth = AuthPreferences.class.getDeclaredField("instance");
        auth.setAccessible(true);
        auth.set(null, null);
    }

    /**
     * The id goes into the timestamp text, which is what the store keys the message by, as in
     * "message::fresh::brand".
     */
    private static PushMessage push(String id, long timestamp, long ttl, CampaignInfo campaign) {
        PushMessage message = new PushMessage("brand", "Agent", "text " + id);
        message.setTimestampText(id);
        message.setTimestamp(timestamp);
        message.setTtl(ttl);
        message.setAppInfo(campaign);
        message.setConversationId("conv-" + id);
        return message;
    }

    @Test
    public void pushMessagesAreCachedPerBrandAndExpiredOnesCleared() {
        PushMessagePreferences store = PushMessagePreferences.INSTANCE;
        store.initialize(context);
        long now = System.currentTimeMillis();
        // "old" is 10 s old with a 1 s ttl and is expired by cleanUp; "fresh" is new with a 60 s
        // ttl and survives it.
        store.setCachedPushMessage("brand", push("old", now - 10_000, 1_000, new CampaignInfo(11L, 22L, true)));
        store.setCachedPushMessage("brand", push("fresh", now, 60_000, new CampaignInfo(1L, 2L, false)));
        // "plain" has the same times as "old" but no campaign info.
        store.setCachedPushMessage("brand", push("plain", now - 10_000, 1_000, null));

        PushMessage cached = store.getCachedPushMessage("old", "brand");
        assertEquals("text old", cached.getText());
        assertEquals("Agent", cached.getSender());
        assertEquals("conv-old", cached.getConversationId());
        assertEquals(Long.valueOf(11), cached.getAppInfo().getCampaignId());
        assertTrue(cached.getAppInfo().isOutboundCampaign());
        // Caches are per brand: the same id under another brand finds nothing.
        assertNull(store.getCachedPushMessage("old", "other-brand"));
        assertNull(store.getCachedPushMessage("plain", "brand").getAppInfo());

        // cleanUp removes only the expired message that carries campaign info; "fresh" and "plain"
        // remain.
        store.cleanUp("brand");
        assertNull(store.getCachedPushMessage("old", "brand"));
        assertEquals("text fresh", store.getMessage("fresh", "brand"));
        // Without campaign info no look-back period is kept, so the message does not expire.
        assertEquals("text plain", store.getMessage("plain", "brand"));
        // What is stored is sealed, never the plain text.
        SharedPreferences raw = context.getSharedPreferences("lp_push_message_shared_pref", 0);
        assertNotEquals("text fresh", raw.getString("message::fresh::brand", null));
        // Nothing of the expired message is left.
        for (String key : raw.getAll().keySet()) {
            assertFalse(key, key.contains("::old::"));
        }
    }

    @Test
    public void consumerIsStoredEncryptedAndReadBack() {
        AuthCredentials credentials = new AuthCredentials(AuthType.AUTH);
        credentials.setAuthKey("code-1");
        credentials.addPinningKey("pin-1");
        // AuthPreferences is reached through its companion getInstance, which the setUp reset
        // forces to rebuild for this application.
        AuthPreferences prefs = AuthPreferences.Companion.getInstance(context);
        prefs.saveAuthData("brand", new Consumer(credentials, "brand", "consumer-1", "original-1", "token-1"));

        Consumer consumer = prefs.getAuthData("brand");
        assertEquals("consumer-1", consumer.getConsumerId());
        assertEquals("original-1", consumer.getOriginalConsumerId());
        assertEquals("token-1", consumer.getLpToken());
        assertEquals(AuthType.AUTH, consumer.getAuthParams().getAuthType());
        assertEquals("code-1", consumer.getAuthParams().getAuthKey());
        assertEquals("pin-1", consumer.getAuthParams().getPinningKeys().get(0));
        SharedPreferences raw = context.getSharedPreferences("lp_auth_shared_pref", 0);
        // The whole map's string form is searched, so the token must not appear in plain text
        // under any key.
        assertFalse(raw.getAll().toString().contains("token-1"));

        // Saving null clears the brand's auth data, so the read afterwards is null.
        prefs.saveAuthData("brand", null);
        assertNull(prefs.getAuthData("brand"));
    }

    @Test
    public void eventsAreKeptPerBrandAndType() {
        EventManager events = new EventManager();
        events.initialize(context);
        events.addEvent("delivered", "brand");
        events.addEvent("read", "brand");
        // Adding "read" twice still stores it once, so the brand's set has two entries.
        events.addEvent("read", "brand");
        EventManager otherBrand = new EventManager();
        otherBrand.initialize(context);
        otherBrand.addEvent("read", "other");

        // A fresh instance sees everything the others added, so the sets live in preferences
        // rather than in memory.
        EventManager reloaded = new EventManager();
        reloaded.initialize(context);
        Set<String> stored = reloaded.getEvents("brand");
        assertEquals(2, stored.size());
        assertTrue(stored.contains("delivered"));
        assertEquals(1, reloaded.getEvents("other").size());
        LogPreferences logs = new LogPreferences();
        logs.initialize(context);
        // The events are stored under a key of their own type, so a key for another type of the
        // same brand holds nothing and reads as null.
        assertNull(logs.getLogs(logs.createKey("brand", "another_type")));

        // Clearing one brand removes its set entirely, so it reads back as null, while the other
        // brand keeps its entry.
        reloaded.clearEvents("brand");
        assertNull(reloaded.getEvents("brand"));
        assertEquals(1, reloaded.getEvents("other").size());
        // One store adding for another brand keeps that brand's set its own.
        events.addEvent("sent", "third");
        assertEquals(Collections.singleton("sent"), events.getEvents("third"));
    }
}
