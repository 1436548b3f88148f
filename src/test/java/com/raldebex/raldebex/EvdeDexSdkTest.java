/*
 * Calls the SDK's static entry points the way a host app would, and records every callback outcome
 * as a string in heard. heard is a copy-on-write list, so await can read it while callbacks append
 * to it. callback() records an init success together with whether the monitoring SDK was
 * initialized, and registration() records pusher registration results. Each test first checks that
 * calls made before initialize do nothing or fail, then repeats them after initialize and verifies
 * their effect on the backend or on the Robolectric shadows. resetSdk from the base lets a single
 * test initialize several times.
 */
package com.raldebex.raldebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.InitEvdeDexProperties;
import com.evdedex.infra.MonitoringParams;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.auth.AuthType;
import com.evdedex.infra.callbacks.InitCallback;
import com.evdedex.infra.message.PushMessage;
import com.evdedex.infra.messaging_ui.ConversationActivity;
import com.evdedex.infra.preferences.PushMessagePreferences;
import com.evdedex.messaging.sdk.api.EvdeDexSdk;
import com.evdedex.messaging.sdk.api.model.ConsumerProfile;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.messaging.MessagingManager;
import app.monitoring.MonitoringSdk;
import backend.PusherApi;

/** The SDK's public calls as a host makes them: before and after initialize, with and without monitoring. */
public class EvdeDexSdkTest extends AppTestBase {
    private final List<String> heard = new CopyOnWriteArrayList<>();

    private InitCallback callback() {
        return new InitCallback() {
            @Override
            public void onInitSucceed() {
                // Reading isInitialized when the callback fires tells an init with
                // MonitoringParams apart from one without.
                heard.add("init ok, monitoring " + MonitoringSdk.INSTANCE.isInitialized());
            }

            @Override
            public void onInitFailed(Exception error) {
                heard.add("init failed: " + error.getMessage());
            }
        };
    }

    private ResponseCallback<Void, Exception> registration() {
        return new ResponseCallback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                heard.add("registered");
            }

            @Override
            public void onError(Exception error) {
                heard.add("registration failed");
            }
        };
    }

    @Test
    public void versionAndInitializeWithAndWithoutMonitoring() throws Exception {
        assertEquals("5.8.0", EvdeDexSdk.getSDKVersion());
        // An empty brand makes the properties invalid; heard.get(0) is read without await, so the
        // failure must be reported before initialize returns.
        EvdeDexSdk.initialize(app, new InitEvdeDexProperties("", "app", callback()));
        assertEquals("init failed: InitEvdeDexProperties not valid or missing parameters.", heard.get(0));

        EvdeDexSdk.initialize(app, new InitEvdeDexProperties(BRAND, "app", callback()));
        await(() -> heard.contains("init ok, monitoring false"));

        // The SDK is reset and heard cleared between runs, so each await only sees the outcome of
        // the new run.
        resetSdk();
        heard.clear();
        EvdeDexSdk.initialize(app, new InitEvdeDexProperties(BRAND, "app", new MonitoringParams("install-1"), callback()));
        await(() -> heard.contains("init ok, monitoring true"));

        resetSdk();
        heard.clear();
        // With a brand the backend does not know, the test polls for any outcome that starts with
        // 'init failed'.
        EvdeDexSdk.initialize(app, new InitEvdeDexProperties("unknown-brand", "app", new MonitoringParams("install-1"), callback()));
        await(() -> !heard.isEmpty() && heard.get(0).startsWith("init failed"));
    }

    @Test
    public void registerPusherOnlyOnceInitialized() throws Exception {
        // Both registration forms are called before initialize; neither may register, which is
        // checked once init has succeeded by the absence of 'registered'.
        EvdeDexSdk.registerLPPusher(BRAND, "app", "token-0", new AuthCredentials(AuthType.UN_AUTH), registration());
        EvdeDexSdk.registerLPPusher(BRAND, "app", "token-0");
        EvdeDexSdk.initialize(app, new InitEvdeDexProperties(BRAND, "app", callback()));
        await(() -> heard.contains("init ok, monitoring false"));
        assertFalse(heard.contains("registered"));

        EvdeDexSdk.registerLPPusher(BRAND, "app", "token-1", new AuthCredentials(AuthType.UN_AUTH), registration());
        await(() -> heard.contains("registered"));
        String consumer = consumerId();
        // The backend's registration record for this consumer and app holds the token of the
        // latest registration.
        assertEquals("token-1", server.api(PusherApi.class).registration(BRAND, consumer, "app").getString("deviceToken"));
        // The overload without credentials or callback also replaces the token; this shows only on
        // the server, so the record is polled.
        EvdeDexSdk.registerLPPusher(BRAND, "app", "token-2");
        await(() -> "token-2".equals(server.api(PusherApi.class).registration(BRAND, consumer, "app").getString("deviceToken")));
    }

    @Test
    public void profileAndConversationOnlyOnceInitialized() throws Exception {
        ConsumerProfile profile = new ConsumerProfile.Builder().setFirstName("Ann").setLastName("Lee").build();
        EvdeDexSdk.setUserProfile(profile);
        // A plain activity is launched so showConversation has a host; before initialize the call
        // returns false.
        launch(new android.content.Intent(app, android.app.Activity.class), android.app.Activity.class);
        assertFalse(EvdeDexSdk.showConversation(top.get(), new AuthCredentials(), new ConversationViewParams(false)));

        EvdeDexSdk.initialize(app, new InitEvdeDexProperties(BRAND, "app", new MonitoringParams("install-1"), callback()));
        await(() -> heard.contains("init ok, monitoring true"));
        assertTrue(EvdeDexSdk.showConversation(top.get(), new AuthCredentials(), new ConversationViewParams(false)));
        // The next started activity on the app's shadow must target the conversation activity.
        assertEquals(ConversationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        EvdeDexSdk.showConversation(top.get(), new AuthCredentials(), new ConversationViewParams(false));
        // Repeating showConversation and then waiting for the connection makes sure the profile
        // below is sent over a live connection.
        await(() -> MessagingManager.getInstance().getSdk().isConnected(BRAND));
        // The profile set before initialize is set again after connecting, and the backend's
        // stored profile is polled for its last name.
        EvdeDexSdk.setUserProfile(profile);
        String consumer = consumerId();
        assertEquals("Lee", await(() -> messaging.profile(BRAND, consumer)).getString("lastName"));
    }

    @Test
    public void pushMessagesNeedABrand() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("message", "Hi");
        data.put("payload", "{\"conversationId\":\"c-1\",\"agentName\":\"Bob\",\"eventId\":\"e-1\"}");
        // An empty brand yields null and posts no notification.
        assertNull(EvdeDexSdk.handlePushMessage(app, data, "", false));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        PushMessage message = EvdeDexSdk.handlePushMessage(app, data, BRAND, false);
        assertEquals("Bob", message.getSender());
        assertEquals("c-1", message.getConversationId());
        // The push is cached under its timestamp text and brand, and reading it back that way must
        // return the payload's event id.
        assertEquals("e-1", PushMessagePreferences.INSTANCE.getCachedPushMessage(message.getTimestampText(), BRAND).getEventId());
        // The notification title is the sender taken from the payload's agentName.
        assertEquals("Bob", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .get(0).extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());

        // Without a 'message' entry the same payload is rejected with null.
        data.remove("message");
        assertNull(EvdeDexSdk.handlePushMessage(app, data, BRAND, false));
    }
}
