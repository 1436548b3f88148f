/*
 * Drives the host Android app under Robolectric against the backend server: it launches
 * MainActivity, calls Dart method channels, delivers push intents to FcmListenerService, and then
 * checks what the app left behind. The evidence is read back in several places: the notifications
 * posted to the shadow NotificationManager, the "Heap" log, the SDK's push-message cache, the
 * saved profile, and the registrations and events the server recorded. The helpers below read that
 * state. The tests wait for asynchronous outcomes, such as a registered token, a conversation
 * screen on top or a server event, before asserting or acting on them.
 */
package com.raldebex.raldebex;

import static app.messaging.MessagingTestBase.clear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.messaging_ui.ConversationActivity;
import com.evdedex.infra.preferences.PushMessagePreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import app.messaging.MessagingManager;
import backend.EventsApi;
import backend.PusherApi;

/** The app's jobs as the phone runs them: start, Dart's channels, pushes and tokens. */
public class HostAppTest extends AppTestBase {

    private String heapLog() {
        // Joins every message logged under the "Heap" tag, one per line, so that one contains
        // check can require consecutive calls in order, such as "init ...\nidentify ...\n".
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Heap")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    private List<Notification> notifications() {
        // Gives every notification posted so far; the tests rely on its index order, for example
        // get(1) being the app's own notification in the push test.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The push token registered for the app's consumer, once it is. */
    private String registeredToken() throws Exception {
        String consumer = consumerId();
        // The lambda yields null while the pusher stub holds no registration for this brand,
        // consumer and package name, and yields the registered deviceToken once one exists.
        return await(() -> {
            JSONObject registration = server.api(PusherApi.class).registration(BRAND, consumer, app.getPackageName());
            return registration != null ? registration.getString("deviceToken") : null;
        });
    }

    private void push(String message, String payload) {
        // Imitates an FCM delivery by starting FcmListenerService directly with the
        // MESSAGING_EVENT action and the message and payload extras, so no Firebase transport is
        // involved.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setClassName(app, FcmListenerService.class.getName())
                .putExtra("message", message).putExtra("payload", payload);
        app.startService(event);
    }

    @Test
    public void startMakesTheChannelAndRegistersThePushToken() throws Exception {
        launchApp();
        run();
        assertEquals("Example Shop", ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("Updates").getName());
        // The token registered with the pusher must be the one FirebaseMessaging currently hands
        // out.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), registeredToken());
    }

    @Test
    public void routeToConversationSetsTheProfileAndOpensTheConversation() throws Exception {
        MainActivity main = launchApp();
        String consumer = consumerId();
        // The five arguments are first name, last name, image URL, a name that ends up in brackets
        // after the last name, and phone, as the asserts below show with "Lee (Smith)"; the
        // channel call itself returns null.
        assertNull(dart(main, "com.raldebex/evdedex", "routeToConversation", Arrays.asList("Ann", "Lee", "https://img.test/a.png", "Smith", "555")));
        // The profile is read only after the conversation screen is on top.
        await(() -> top.get() instanceof ConversationActivity);
        JSONObject profile = await(() -> messaging.profile(BRAND, consumer));
        assertEquals("Ann", profile.getString("firstName"));
        assertEquals("Lee (Smith)", profile.getString("lastName"));
        assertEquals("555", profile.getString("phone"));
    }

    @Test
    public void heapChannelReachesTheAnalyticsClient() throws Exception {
        MainActivity main = launchApp();
        run();
        String channel = "com.raldebex/heap";
        // setAppId must come first, because the log below expects init with app-1 and the current
        // user id to be followed immediately by identify.
        assertNull(dart(main, channel, "setAppId", "app-1"));
        dart(main, channel, "identify", "ann@shop.test");
        String userId = (String) dart(main, channel, "userId", null);
        assertNotNull(userId);
        dart(main, channel, "addEventProperties", Collections.singletonMap("plan", "gold"));
        dart(main, channel, "track", Arrays.asList("buy", Collections.singletonMap("item", "shoe")));
        dart(main, channel, "clearEventProperties", null);
        // clearEventProperties dropped plan=gold, so this track call carries no properties at all
        // and is logged as "{}".
        dart(main, channel, "track", Arrays.asList("leave", null));
        dart(main, channel, "addUserProperties", Collections.singletonMap("age", 30));
        String log = heapLog();
        assertTrue(log, log.contains("init app-1 user " + userId + "\nidentify ann@shop.test\n"));
        // The order of map entries in the logged properties is not fixed, so both orders are
        // accepted.
        assertTrue(log, log.contains("track buy {item=shoe, plan=gold}") || log.contains("track buy {plan=gold, item=shoe}"));
        assertTrue(log, log.contains("track leave {} ") && log.contains("addUserProperties {age=30}"));
    }

    @Test
    public void launchFromOurNotificationOpensTheConversationOnceTheTokenIsRegistered() throws Exception {
        launchApp();
        // The relaunch below happens only after the first token has been registered.
        registeredToken();
        // Tapped: the app starts again with the extra, and Dart asks before the token answer runs.
        MainActivity main = launch(new Intent(app, MainActivity.class).putExtra("evdedex", "anyValue"), MainActivity.class);
        // The relaunched activity must still open the conversation even though this channel call
        // comes straight after the launch.
        dart(main, "gcm.n.android_channel_id", "check", null);
        await(() -> top.get() instanceof ConversationActivity);
    }

    @Test
    public void pushIsHandledByTheSdkAndPostedOnUpdates() throws Exception {
        launchApp();
        run();
        push("Your order shipped", "{\"conversationId\":\"c-1\",\"agentName\":\"Bob\"}");
        // This payload has no conversationId or agentName, which the assertions below treat as the
        // second push.
        push("ignored", "{\"other\":1}");
        run();
        List<Notification> posted = notifications();
        // Two notifications in all are expected; the second is the app's own, on Updates, with a
        // title built from agentName and the text taken from the message.
        assertEquals(2, posted.size());
        Notification ours = posted.get(1);
        assertEquals("Updates", ours.getChannelId());
        assertEquals("New message from Bob", ours.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your order shipped", ours.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent carries the "evdedex" extra, the same extra the launch test uses to route
        // MainActivity to the conversation.
        assertTrue(shadowOf(ours.contentIntent).getSavedIntent().hasExtra("evdedex"));
        assertTrue(heapLog().contains("track evdedex_push_message_received {from=Bob}"));
    }

    @Test
    public void aPushToAnAppNotStartedPostsTheSdkNotification() throws Exception {
        // With the SdkComponents instance's applicationContext cleared, as if the app had not
        // started, the push is expected on the SDK's own "evdedex_messages" channel rather than on
        // Updates.
        clear(SdkComponents.class, SdkComponents.instance, "applicationContext");
        push("Are you there?", "{\"conversationId\":\"c-3\",\"agentName\":\"Bob\"}");
        run();
        assertEquals("evdedex_messages", notifications().get(0).getChannelId());
    }

    @Test
    public void aPushWithATransactionIsToldDeliveredReadWhenTappedThenItsConversation() throws Exception {
        launchApp();
        registeredToken();
        push("Your order shipped", "{\"conversationId\":\"c-4\",\"agentName\":\"Bob\",\"transactionId\":\"tx-4\"}");
        run();
        // Opens the conversation from the intent saved in the push's notification, as a tap would.
        launch(shadowOf(notifications().get(0).contentIntent).getSavedIntent(), ConversationActivity.class);
        // Sent once the consumer is logged in and the event manager's domain known (the screen's connection).
        await(() -> MessagingManager.getInstance().getSdk().isConnected(BRAND));
        // Both a delivery event and a read event for tx-4 must reach the events API; the event
        // types are collected into a set, so their order does not matter.
        await(() -> server.api(EventsApi.class).events().stream().filter(event -> event.optString("transactionId").equals("tx-4"))
                .map(event -> event.optString("eventType")).collect(Collectors.toSet()).containsAll(Arrays.asList("delivery", "read")));

        // The consumer's next new conversation is told with its id.
        MessagingManager.getInstance().getSdk().sendTextMessage(BRAND, BRAND, "Where is it?", null);
        // The id is fetched after the message is sent, so the conversation event must name the
        // conversation that this message created.
        String conversation = serverConversation(consumerId()).getString("convId");
        await(() -> server.api(EventsApi.class).events().stream().anyMatch(event -> event.optString("transactionId").equals("tx-4")
                && event.optString("eventType").equals("conversation") && event.optString("conversationId").equals(conversation)));
    }

    @Test
    public void aNewTokenIsRegistered() throws Exception {
        launchApp();
        String first = registeredToken();
        // Deleting the token makes getToken return a new one, which the next assert checks.
        FirebaseMessaging.getInstance().deleteToken();
        String second = FirebaseMessaging.getInstance().getToken().getResult();
        assertFalse(first.equals(second));
        // registeredToken may still return the old token for a while, so the outer lambda yields
        // second only once the registration matches it.
        assertEquals(second, await(() -> second.equals(registeredToken()) ? second : null));
    }

    @Test
    public void pushesAreCachedAndTheSdkNotificationTapMarksTheClick() throws Exception {
        launchApp();
        run();
        // The payload carries campaign 7, engagement 8 and a lookBackPeriod of 1, which the next
        // lines read back from the cache.
        push("Expiring offer", "{\"conversationId\":\"c-2\",\"agentName\":\"Bob\",\"leCampaignId\":7,\"leEngagementId\":8,\"lookBackPeriod\":1}");
        run();
        PushMessagePreferences cache = PushMessagePreferences.INSTANCE;
        String expiring = cache.getFirstId();
        assertEquals("Expiring offer", cache.getCachedPushMessage(expiring, BRAND).getText());
        assertEquals(7L, (long) cache.getCachedPushMessage(expiring, BRAND).getAppInfo().getCampaignId());
        // Lets the lookBackPeriod of 1 run out before the next push, which the next block expects
        // to drop this entry.
        Thread.sleep(5);

        // The next push drops the expired one and is cached itself.
        push("Hello again", "{\"conversationId\":\"c-2\",\"agentName\":\"Bob\"}");
        run();
        assertNull(cache.getCachedPushMessage(expiring, BRAND));
        // With the expired entry gone, the first id now belongs to the new push.
        String id = cache.getFirstId();
        assertEquals("Hello again", cache.getCachedPushMessage(id, BRAND).getText());

        // Tapping the SDK's notification opens the conversation and marks the push as clicked.
        assertFalse(cache.isNotificationClicked());
        // Index 0 is the SDK's notification here; launching its saved intent must set the clicked
        // flag and point the clicked id at the latest cached push.
        launch(shadowOf(notifications().get(0).contentIntent).getSavedIntent(), ConversationActivity.class);
        assertTrue(cache.isNotificationClicked());
        assertEquals("Hello again", cache.getCachedPushMessage(cache.getClickedNotificationId(), BRAND).getText());
    }
}
