/*
 * Exercises the controller's connection life cycle against the shared test server. It covers the
 * full connect path through service discovery, tag, identity provider, configuration and socket,
 * and the error each failing step reports to the app's callback. Several tests go offline first,
 * change conversations on the server and reconnect, so that the history fetch, not live events,
 * fills the conversations, dialogs and messages tables. Others follow live agent events, moves to
 * background and foreground, a consumer swap, and history clearing. All of them read the base
 * class's events list, query through rows and poll with await.
 */
package app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.PushType;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.auth.AuthType;
import com.evdedex.infra.callbacks.InitCallback;
import com.evdedex.infra.consumer.LpPreferences;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.network.socket.SocketState;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.conversation.ConversationData;
import app.conversation.data.history.SimpleConversationDetails;
import app.conversation.fetch.FetchConversationManager;
import app.monitoring.MonitoringSdk;
import com.evdedex.infra.R;

import backend.ConfigApi;
import backend.EngagementApi;
import backend.IdpApi;
import backend.PusherApi;

/** The messaging core as the app joins it: init, a brand's connection, its session and history. */
public class MessagingCoreTest extends MessagingTestBase {
    @Test
    public void connectsTheBrandThroughEachStep() throws Exception {
        // The init event was recorded during the base class's setUp, before any connection.
        assertTrue(events.contains("init"));
        ConfigApi config = server.api(ConfigApi.class);
        // Server settings are changed before connecting so that the connect path picks them up:
        // auto messages on for the account, and audio sharing off for the site.
        config.setAutoMessages("account-" + brand, true);
        config.setSiteSetting(brand, "messaging.audio.sharing.enabled", "false");
        // A pending conversation, a pending dialog and a PENDING message in TEMP_DIALOG are stored
        // before connecting; the connection then has to fail that message.
        controller.conversationStore.createPending(brand, brand, 1);
        controller.dialogStore.createPendingDialog(brand, brand, 1);
        controller.dataStore.addMessage(new app.sdk.messaging.model.ChatMessage("me", "unsent", 1, "TEMP_DIALOG", "e1",
                app.sdk.messaging.model.ChatMessage.MessageType.CONSUMER, app.sdk.messaging.model.ChatMessage.MessageState.PENDING,
                com.evdedex.infra.utils.EncryptionVersion.NONE), true).execute();
        // Photo sharing is off in the mobile configuration only for this connection. The finally
        // block restores it because the server is shared by all tests.
        config.setMobileConfiguration("enablePhotoSharing", false);
        try {
            connected("c1");
        } finally {
            config.setMobileConfiguration("enablePhotoSharing", true);
        }
        // CSDS, LPTag, IDP
        assertEquals(server.getHost(), controller.brandManager.getServiceUrl(brand, "asyncMessagingEnt"));
        assertTrue(controller.brandManager.getAccount(brand).isAutoMessagesEnabled());
        // The identity provider verifies the JWT the controller stored and returns the consumer
        // id, and getInvitationFormUrl must give that same id.
        String consumerId = server.api(IdpApi.class).verify(controller.brandManager.getJwt(brand));
        assertNotNull(consumerId);
        assertEquals(consumerId, controller.getInvitationFormUrl(brand));
        // CDN configuration, site settings
        LpPreferences preferences = LpPreferences.getInstance();
        // Both flags are read with a default of true, so false shows that each was written from
        // the server's settings.
        assertFalse(preferences.getBoolean("kill_switch_photo_sharing_enabled_preference_key", "appLevelPreferences", true));
        assertFalse(preferences.getBoolean("site_settings_voice_sharing_enabled_preference_key", "appLevelPreferences", true));
        // socket and session: subscribed, pending work failed, no history, agent step done
        assertEquals(SocketState.OPEN, SocketManager.getInstance().getState(controller.brandManager.getConnectionUrl(brand)));
        assertNotNull(controller.connectionHandler.getSubscriptionId(brand));
        // The query filters on status=3, so await keeps waiting until the row has that status; the
        // assertion then passes only when 3 is ERROR's ordinal.
        assertEquals(String.valueOf(app.sdk.messaging.model.ChatMessage.MessageState.ERROR.ordinal()),
                await(() -> rows("select status from messages where eventId='e1' and status=3")));
        // With no history on the server, the brand has no open conversation and reads as closed.
        assertTrue(controller.isConversationClosed(brand));
        assertTrue(controller.connectionHandler.getConnection(brand).areConversationsUpdated());
        assertTrue(controller.connectionHandler.getConnection(brand).isAgentDetailsUpdated());
        assertTrue(controller.isConnected(brand));
        // Both the socket-ready broadcast and the history-ended broadcast reported success.
        assertTrue(events.contains("ready true"));
        assertTrue(events.contains("history true"));
    }

    @Test
    public void connectsAnUnauthenticatedConsumerThroughItsEngagement() throws Exception {
        // Monitoring init is asynchronous; the future turns its callback into a blocking wait of
        // at most ten seconds, and get rethrows a failure.
        CompletableFuture<Boolean> monitoring = new CompletableFuture<>();
        MonitoringSdk.INSTANCE.initialize(context, brand, APP, new InitCallback() {
            @Override
            public void onInitSucceed() {
                monitoring.complete(true);
            }

            @Override
            public void onInitFailed(Exception error) {
                monitoring.completeExceptionally(error);
            }
        });
        monitoring.get(10, TimeUnit.SECONDS);
        // Clears the init events so that the connected event awaited below comes from this
        // connection.
        events.clear();
        // Unauthenticated credentials carry no auth key, and the connector comes from the
        // engagement service.
        controller.connectBrand(brand, new AuthCredentials(AuthType.UN_AUTH), null);
        await(() -> events.contains("connected"));
        // The account's connector id must equal the one the engagement service gives for this
        // brand with empty second and third arguments.
        assertEquals(server.api(EngagementApi.class).connectorId(brand, "", ""), controller.brandManager.getAccount(brand).getConnectorId());
        assertEquals(server.api(IdpApi.class).verify(controller.brandManager.getJwt(brand)), controller.getInvitationFormUrl(brand));
    }

    @Test
    public void connectionFailuresReachTheAppsCallback() throws Exception {
        ConfigApi config = server.api(ConfigApi.class);
        // A minimum SDK version above this one makes the connection fail with INVALID_SDK_VERSION;
        // the finally block restores the shared server's minimum.
        config.setMobileConfiguration("android_SDK_min_version", "99.0.0");
        try {
            connect("e1");
            await(() -> events.contains("error INVALID_SDK_VERSION"));
        } finally {
            config.setMobileConfiguration("android_SDK_min_version", "5.0.0");
        }
        // The identity provider answers 503 until the outage is set back to 0, so the connection
        // fails at the IDP step.
        server.api(IdpApi.class).setOutage(503);
        try {
            connect("e2");
            await(() -> events.contains("error IDP"));
        } finally {
            server.api(IdpApi.class).setOutage(0);
        }
        // A brand never added to the discovery service makes discovery fail. Reassigning brand
        // also changes it for the rest of this test.
        brand = "unknown-" + UUID.randomUUID();
        connect("e3");
        await(() -> events.contains("error CSDS"));
        // The last connect cleared events, so this checks only the third attempt.
        assertFalse(events.contains("connected"));
    }

    /** Connects, then closes the socket, so that the server's changes wait for the next connection; gives the consumer's id. */
    private String connectedThenOffline(String consumer) throws Exception {
        connected(consumer);
        String consumerId = controller.getInvitationFormUrl(brand);
        String url = controller.brandManager.getConnectionUrl(brand);
        // Unsubscribing closes the socket. The URL was read beforehand so that its state can still
        // be polled afterwards.
        controller.unsubscribe(brand);
        await(() -> SocketManager.getInstance().getState(url) == SocketState.CLOSED);
        return consumerId;
    }

    @Test
    public void historyBringsOpenAndClosedConversationsWithTheirMessages() throws Exception {
        // From here on, the server's changes reach the device only through the history fetch on
        // reconnect.
        String consumerId = connectedThenOffline("c2");
        String closed = messaging.requestConversation(brand, consumerId);
        String agentId = messaging.acceptConversation(brand, closed, "Ann", null);
        messaging.agentMessage(brand, closed, "first");
        messaging.closeConversation(brand, closed);
        String open = messaging.requestConversation(brand, consumerId);
        messaging.acceptConversation(brand, open, "Ann", null);
        messaging.agentMessage(brand, open, "second");
        // Nothing was stored while offline.
        assertEquals("", messages());

        // The reconnect, including the history fetch, must finish within ten seconds.
        long start = System.currentTimeMillis();
        connect("c2");
        await(() -> events.contains("connected") && events.contains("history true"));
        assertTrue(System.currentTimeMillis() - start < 10000);
        // Ordered by state descending, the closed conversation (state 1) comes before the open one
        // (state 0), giving "closedId,1,openId,0".
        assertEquals(closed + ",1," + open + ",0", rows("select conversation_id || ',' || state from conversations order by state desc"));
        assertEquals("1,0", rows("select state from dialogs order by state desc"));
        // Texts sort to the resolve system message, whose text is AGENT, followed by the two agent
        // messages.
        assertEquals("AGENT,first,second", messages());
        assertEquals(String.valueOf(app.sdk.messaging.model.ChatMessage.MessageType.SYSTEM_RESOLVED.ordinal()),
                rows("select type from messages where text='AGENT'"));
        // The agent's profile arrives with the history and is found by the agent id the server
        // returned.
        assertEquals("Ann", await(() -> controller.userRepository.queryUser(agentId).getData()).getFirstName());
        // The open conversation makes the brand read as not closed.
        assertFalse(controller.isConversationClosed(brand));
    }

    /** A conversation of the history service's list: its state, close reason and dialogs' JSON. */
    private ConversationData history(String id, String state, String dialogs) throws Exception {
        // The JSON uses single quotes, which org.json accepts. The close reason is always AGENT
        // and participants is empty; dialogs is spliced in raw, so an empty string gives an empty
        // list.
        return new ConversationData(new SimpleConversationDetails(new JSONObject("{'convId':'" + id + "','state':'" + state
                + "','closeReason':'AGENT','participants':[],'dialogs':[" + dialogs + "]}")), brand);
    }

    @Test
    public void historyEndsForConversationsWhoseDialogsDoNotMatchTheirState() throws Exception {
        String consumerId = connectedThenOffline("odd");
        String closed = messaging.requestConversation(brand, consumerId);
        messaging.acceptConversation(brand, closed, "Ann", null);
        messaging.closeConversation(brand, closed);
        String dialogId = messaging.conversations(brand).getJSONObject(0).getJSONArray("dialogs").getJSONObject(0).getString("dialogId");
        // A manager built on the controller is fed hand-made history lists directly, apart from
        // the connection's own fetch.
        FetchConversationManager manager = new FetchConversationManager(controller);

        // Closed, while none of its dialogs is: no resolve message to wait for.
        events.clear();
        // The list goes in as the third argument with null as the second; history must still end
        // in success.
        manager.updateConversations(brand, null, Collections.singletonList(history(closed, "CLOSE", "{'dialogId':'" + dialogId + "','state':'OPEN'}")));
        await(() -> events.contains("history true"));
        // Open, with no dialog to query.
        events.clear();
        // An open conversation with no dialogs goes in as the second argument, with null as the
        // third.
        manager.updateConversations(brand, Collections.singletonList(history("open-" + closed, "OPEN", "")), null);
        await(() -> events.contains("history true"));
        // No messages fetched, and one list missing: all is saved all the same.
        integers.put(R.integer.history_conversations_fetched, 0);
        // Resetting the flag means the await below can only pass once this call sets it again.
        controller.connectionHandler.getConnection(brand).setConversationsUpdated(false);
        manager.updateConversations(brand, null, Collections.singletonList(history("closed-" + closed, "CLOSE", "")));
        await(() -> controller.connectionHandler.getConnection(brand).areConversationsUpdated());
    }

    @Test
    public void liveChangesReachTheAppAndTheStores() throws Exception {
        connected("live");
        String conversation = messaging.requestConversation(brand, controller.getInvitationFormUrl(brand));
        // The started callback reports the conversation id the server returned.
        await(() -> events.contains("started " + conversation));
        messaging.acceptConversation(brand, conversation, "Ann", null);
        // The agent's composing state reaches the app as typing true.
        messaging.agentChatState(brand, conversation, "COMPOSING");
        await(() -> events.contains("typing true"));
        // The agent message's sequence is returned.
        int sequence = messaging.agentMessage(brand, conversation, "hi");
        String dialogId = controller.dialogStore.getActiveDialog().getDialogId();
        // Events after that sequence are searched for an ACCEPT status, which appears once the
        // device acknowledges the message.
        await(() -> messaging.events(brand, dialogId, sequence + 1).toString().contains("\"status\":\"ACCEPT\""));
        assertTrue(controller.canSendMessage());
        // No close reason was reported before the close.
        assertFalse(events.stream().anyMatch(event -> event.startsWith("reason")));
        messaging.closeConversation(brand, conversation);
        // The close raises both the closed and the reason callbacks and stores the AGENT resolve
        // message next to hi.
        await(() -> events.contains("closed AGENT") && events.contains("reason AGENT") && messages().equals("AGENT,hi"));
        assertFalse(controller.canSendMessage());
        assertTrue(controller.isConversationClosed(brand));
    }

    @Test
    public void backgroundClosesTheSocketAndForegroundReconnects() throws Exception {
        AuthCredentials credentials = connected("c3");
        String url = controller.brandManager.getConnectionUrl(brand);
        // Moving to background closes the socket and broadcasts not-ready.
        controller.moveToBackground(brand, System.currentTimeMillis());
        await(() -> SocketManager.getInstance().getState(url) == SocketState.CLOSED && events.contains("ready false"));
        assertFalse(controller.isConnected(brand));
        events.clear();
        // Foreground with the same credentials reopens the same connection URL.
        controller.moveToForeground(brand, credentials, null);
        await(() -> events.contains("connected"));
        assertEquals(SocketState.OPEN, SocketManager.getInstance().getState(url));
        assertTrue(controller.isInForeground());
    }

    @Test
    public void aConsumerLoggedInBeforeTheBrandConnectsWithItsStoredIdClearedStillConnects() throws Exception {
        AuthCredentials credentials = connected("c5");
        controller.moveToBackground(brand, System.currentTimeMillis());
        await(() -> events.contains("ready false"));
        // The stored consumer user is removed while in background, so the foreground reconnect has
        // to proceed without it.
        controller.userRepository.removeConsumerUser(brand);
        events.clear();
        controller.moveToForeground(brand, credentials, null);
        await(() -> events.contains("connected"));
    }

    @Test
    public void consumerSwapAndClearingEmptyTheStores() throws Exception {
        AuthCredentials old = connected("c4-old");
        String oldConsumer = controller.getInvitationFormUrl(brand);
        CompletableFuture<Object> registered = new CompletableFuture<>();
        // Registers push for the old consumer. Only onSuccess is overridden, so the future
        // completes only on success, and otherwise get times out after ten seconds.
        controller.fetchDataFromServer(brand, APP, "device-1", PushType.FCM, old, new ResponseCallback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                registered.complete("ok");
            }
        });
        registered.get(10, TimeUnit.SECONDS);
        PusherApi pusher = server.api(PusherApi.class);
        assertNotNull(pusher.registration(brand, oldConsumer, APP));
        String conversation = messaging.requestConversation(brand, oldConsumer);
        messaging.acceptConversation(brand, conversation, "Ann", null);
        messaging.agentMessage(brand, conversation, "old");
        await(() -> messages().equals("old"));

        // Connecting with another code logs in another consumer, which must drop the old push
        // registration and empty all three tables.
        connected("c4-new");
        assertNotEquals(oldConsumer, controller.getInvitationFormUrl(brand));
        await(() -> pusher.registration(brand, oldConsumer, APP) == null);
        // Two counts and the message texts are joined, so "00" means no conversations, no dialogs
        // and no message text.
        await(() -> (rows("select count(*) from conversations") + rows("select count(*) from dialogs") + messages()).equals("00"));

        String newConsumer = controller.getInvitationFormUrl(brand);
        String first = messaging.requestConversation(brand, newConsumer);
        messaging.acceptConversation(brand, first, "Ann", null);
        messaging.agentMessage(brand, first, "one");
        await(() -> messages().equals("one"));
        events.clear();
        messaging.closeConversation(brand, first);
        // After the close, history ends and the resolve message is stored beside the agent's
        // message.
        await(() -> events.contains("history true") && messages().equals("AGENT,one"));
        assertTrue(controller.isConversationClosed(brand));
        // clearHistory returns true for a closed conversation and empties the tables.
        assertTrue(controller.clearHistory(brand));
        await(() -> (rows("select count(*) from conversations") + rows("select count(*) from dialogs") + messages()).equals("00"));

        String second = messaging.requestConversation(brand, newConsumer);
        messaging.acceptConversation(brand, second, "Ann", null);
        messaging.agentMessage(brand, second, "two");
        await(() -> messages().equals("two"));
        // With an open conversation, clearHistory returns false; clearAllConversationData then
        // empties the tables anyway.
        assertFalse(controller.clearHistory(brand));
        controller.clearAllConversationData(brand);
        await(() -> (rows("select count(*) from conversations") + rows("select count(*) from dialogs") + messages()).equals("00"));
    }
}
