/*
 * Drives consumer commands and agent events end to end against the fake messaging server set up by
 * MessagingTestBase. Each test connects a brand, acts through the controller, and then compares
 * three views: the server's events and conversations, the local message and conversation rows read
 * by SQL, and the events list. Every check that depends on asynchronous work goes through await.
 * await serves both as a condition wait and as a value wait whose lambda returns null until the
 * value exists.
 */
package app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.LocalBroadcastRegistration;
import com.evdedex.infra.R;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.network.socket.SocketState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import app.conversation.Dialog;
import app.conversation.command.DeliveryStatusUpdateCommand;
import com.evdedex.infra.utils.EncryptionVersion;
import app.sdk.messaging.model.ChatMessage;
import app.sdk.messaging.model.UserProfile;

/** The consumer's commands and the agent's events, from the controller's calls to the server and back. */
public class CommandsTest extends MessagingTestBase {
    /**
     * Ordinal of the state a message row reaches once the server has taken it. It is concatenated
     * into the expected strings built from the status column.
     */
    private static final int SENT = ChatMessage.MessageState.RECEIVED.ordinal();

    /** The row of the message text: status,sequence,dialog. */
    private static String row(String text) {
        // SQL concatenation turns each row into one string. The first message on dialog D, for
        // example, reads "<SENT>,0,D".
        return rows("select status || ',' || serverSequence || ',' || dialogId from messages where text=?", text);
    }

    /** The texts and statuses of the dialog's events at the server. */
    private String serverEvents(String dialogId) throws Exception {
        // Each event contributes its message text, otherwise its status, otherwise its chatState,
        // followed by ';'. A typing event, an agent message and its acceptance therefore read
        // "COMPOSING;hi;ACCEPT;".
        StringBuilder texts = new StringBuilder();
        JSONArray events = messaging.events(brand, dialogId, 0);
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i).getJSONObject("event");
            texts.append(event.optString("message", event.optString("status", event.optString("chatState")))).append(';');
        }
        return texts.toString();
    }

    private JSONObject serverConversation() throws Exception {
        // Only the first conversation is read; each test's brand produces a single conversation.
        return messaging.conversations(brand).getJSONObject(0);
    }

    @Test
    public void sendsOnANewConversationThenOnItsOpenDialog() throws Exception {
        connected("d1");
        controller.sendTextMessage(brand, brand, "hello", null);
        // Yields null until the server holds exactly one conversation, then yields that
        // conversation's first dialog id.
        String dialogId = await(() -> messaging.conversations(brand).length() == 1
                ? serverConversation().getJSONArray("dialogs").getJSONObject(0).getString("dialogId") : null);
        // The first message sits at sequence 0 of the new dialog, and a "sent" event has been
        // seen.
        await(() -> row("hello").equals(SENT + ",0," + dialogId) && events.contains("sent"));
        assertTrue(events.contains("started " + serverConversation().getString("convId")));

        // A link message keeps its preview in the row and goes out as plain text, on the same dialog.
        controller.sendFormMessage(brand, brand, "see https://site.test", "https://site.test", "Site", "About", null, "site.test");
        // The link message is stored with type CONSUMER_URL, and its text is a JSON preview. The
        // server receives only the original text.
        String stored = await(() -> stored("select text from messages where type=?", ChatMessage.MessageType.CONSUMER_URL.ordinal()));
        JSONObject preview = new JSONObject(stored).getJSONObject("message_with_url");
        assertEquals("see https://site.test", preview.getString("original_message"));
        assertEquals("Site", preview.getString("title"));
        // Sequence 1 on the same dialog; the conversation count checked below shows no second
        // conversation was opened.
        await(() -> row(stored).equals(SENT + ",1," + dialogId));
        assertEquals("hello;see https://site.test;", serverEvents(dialogId));
        assertEquals(1, messaging.conversations(brand).length());
    }

    @Test
    public void aMessageSentBeforeTheBrandIsConnectedIsKept() throws Exception {
        // Service discovery knows no host of this brand: it cannot connect.
        brand = "unknown-" + java.util.UUID.randomUUID();
        // Before the brand is known at all, a message is dropped.
        controller.sendTextMessage(brand, brand, "no brand yet", null);
        // The brand has no known host, so the connection attempt ends in an error event.
        connect("d0");
        await(() -> events.stream().anyMatch(event -> event.startsWith("error")));
        // After the failed connection attempt, a message is stored. The message sent before any
        // attempt never gets a row.
        controller.sendTextMessage(brand, brand, "too early", null);
        await(() -> stored("select status from messages where text=?", "too early"));
        assertNull(stored("select status from messages where text=?", "no brand yet"));
    }

    @Test
    public void agentMessagesAreAcceptedAndTheConsumersTypingReachesTheAgent() throws Exception {
        connected("d2");
        Dialog dialog = agentConversation();
        // The typing state returns null here and reaches the server as a separate event.
        assertNull(controller.sendMessageWithCallback(brand, dialog.getDialogId(), com.evdedex.infra.message.ChatState.COMPOSING));
        await(() -> serverEvents(dialog.getDialogId()).equals("COMPOSING;"));
        messaging.agentMessage(brand, dialog.getConversationId(), "hi");
        // The agent's message is followed by an ACCEPT from the consumer side without any further
        // call.
        await(() -> serverEvents(dialog.getDialogId()).equals("COMPOSING;hi;ACCEPT;"));
        // With no status given, a message the consumer has not seen is told accepted.
        new DeliveryStatusUpdateCommand(controller.brandManager.getConnectionUrl(brand), "unseen", dialog.getConversationId(),
                dialog.getDialogId(), Collections.singletonList(1)).execute();
        await(() -> serverEvents(dialog.getDialogId()).equals("COMPOSING;hi;ACCEPT;ACCEPT;"));
        // Waits until the assigned agent's user record exists, then checks that its profile image
        // came from the server.
        assertEquals("https://img.test/ann.png", await(() -> controller.userRepository.queryUser(dialog.getAssignedAgentId()).getData()).getProfileImage());
    }

    @Test
    public void aMessageSentOfflineFailsOnReconnectAndIsResent() throws Exception {
        connected("d6");
        Dialog dialog = agentConversation();
        // The URL is captured first because the socket state is looked up by it.
        String url = controller.brandManager.getConnectionUrl(brand);
        controller.unsubscribe(brand);
        await(() -> SocketManager.getInstance().getState(url) == SocketState.CLOSED);
        controller.sendTextMessage(brand, brand, "offline", null);
        // While the socket is closed, the message stays PENDING.
        await(() -> row("offline").startsWith(ChatMessage.MessageState.PENDING.ordinal() + ","));

        connected("d6");
        // Reconnecting marks the pending message ERROR instead of sending it.
        await(() -> row("offline").startsWith(ChatMessage.MessageState.ERROR.ordinal() + ","));
        String eventId = rows("select eventId from messages where text='offline'");
        // The resend returns -1 here. The row then returns to SENT at sequence 0 on the existing
        // dialog, and the server holds the message once.
        assertEquals(-1, controller.resendMessage(eventId, dialog.getDialogId(), -1, ChatMessage.MessageType.CONSUMER));
        await(() -> row("offline").equals(SENT + ",0," + dialog.getDialogId()));
        assertEquals("offline;", serverEvents(dialog.getDialogId()));

        // A new conversation's message whose temporary dialog has gone is not resent.
        controller.dataStore.addMessage(new ChatMessage("me", "lost", 1, "TEMP_DIALOG", "e-lost", ChatMessage.MessageType.CONSUMER,
                ChatMessage.MessageState.ERROR, EncryptionVersion.NONE), true).execute();
        await(() -> stored("select status from messages where text='lost'"));
        // This also returns -1, yet the server's events stay unchanged. The async lookup is
        // awaited before that final check.
        assertEquals(-1, controller.resendMessage("e-lost", "TEMP_DIALOG", -1, ChatMessage.MessageType.CONSUMER));
        CompletableFuture<ChatMessage> lookedUp = new CompletableFuture<>();
        controller.dataStore.getMessageAsync("e-lost").setResultCallback(lookedUp::complete).execute();
        await(lookedUp::isDone);
        assertEquals("offline;", serverEvents(dialog.getDialogId()));
    }

    @Test
    public void maskedTextLeavesMaskedWithANoticeBesideTheOriginal() throws Exception {
        // The masking setting is added before connecting.
        settingsOn.add(R.bool.enable_client_only_masking);
        connected("mask");
        Dialog dialog = agentConversation();
        controller.sendTextMessage(brand, brand, "card 4111111111111111 ok", null);
        // The server receives each digit replaced by an asterisk, with the surrounding words kept.
        await(() -> serverEvents(dialog.getDialogId()).equals("card **************** ok;"));
        // Locally the row keeps the original text, now typed CONSUMER_MASKED.
        await(() -> rows("select type from messages where text='card 4111111111111111 ok' and status=?", SENT)
                .equals(String.valueOf(ChatMessage.MessageType.CONSUMER_MASKED.ordinal())));
        // A notice row of type SYSTEM_MASKED is stored with serverSequence -3.
        assertEquals(ChatMessage.MessageType.SYSTEM_MASKED.ordinal() + ",-3", rows("select type || ',' || serverSequence from messages where text=?",
                context.getString(R.string.masked_message_notice)));
        String eventId = rows("select eventId from messages where text='card 4111111111111111 ok'");
        // Resending a masked message returns the resend_message_masked string id instead of -1.
        assertEquals(com.evdedex.infra.R.string.resend_message_masked,
                controller.resendMessage(eventId, dialog.getDialogId(), -1, ChatMessage.MessageType.CONSUMER_MASKED));
    }

    @Test
    public void urgencyChangesComeBackFromTheServer() throws Exception {
        connected("d8");
        Dialog dialog = agentConversation();
        // Each urgency call returns null. The server's ttr becomes URGENT, and the next call
        // brings it back to NORMAL.
        assertNull(controller.sendUrgentMessage(brand, dialog.getDialogId()));
        await(() -> events.contains("ttr URGENT"));
        assertEquals("URGENT", serverConversation().getJSONObject("ttr").getString("ttrType"));
        assertNull(controller.sendMessage(brand, dialog.getDialogId()));
        await(() -> events.contains("ttr NORMAL"));
        // Cleared so that the wait below sees only the change pushed by the server, which must
        // also reach the conversation row's ttr_type.
        events.clear();
        messaging.setTtr(brand, dialog.getConversationId(), "URGENT", 60);
        await(() -> events.contains("ttr URGENT") && rows("select ttr_type from conversations where conversation_id=?",
                dialog.getConversationId()).equals(String.valueOf(app.conversation.data.types.TtrType.URGENT.ordinal())));
    }

    @Test
    public void theConsumerClosesTheConversation() throws Exception {
        connected("d9");
        Dialog dialog = agentConversation();
        // Closing records reason CONSUMER on the server and marks the conversation closed locally.
        // The dialog also gets a SYSTEM_RESOLVED row.
        assertNull(controller.closeDialog(brand));
        await(() -> events.contains("closed CONSUMER") && controller.isConversationClosed(brand));
        assertEquals("CONSUMER", serverConversation().getString("closeReason"));
        assertEquals(String.valueOf(ChatMessage.MessageType.SYSTEM_RESOLVED.ordinal()),
                await(() -> stored("select type from messages where dialogId=?", dialog.getDialogId())));
    }

    @Test
    public void aRefusedDialogCloseClosesTheWholeConversation() throws Exception {
        connected("d9b");
        Dialog dialog = agentConversation();
        String conversation = dialog.getConversationId();
        // The local dialog id is replaced with one the server does not know. The close still
        // leaves the same conversation in state CLOSE.
        dialog.setDialogId("closed-elsewhere");
        assertNull(controller.closeDialog(brand));
        await(() -> events.contains("closed CONSUMER"));
        assertEquals("CLOSE", messaging.conversations(brand).getJSONObject(0).getString("state"));
        assertEquals(conversation, serverConversation().getString("convId"));
    }

    @Test
    public void theProfileIsSentThenKeptUnderTheConsumer() throws Exception {
        CompletableFuture<String> changed = new CompletableFuture<>();
        // Captures the id carried by the consumer-changed broadcast.
        new LocalBroadcastRegistration.Builder().addAction("BROADCAST_CONSUMER_CHANGED")
                .build((c, intent) -> changed.complete(intent.getStringExtra("EXTRA_KEY_ID")));
        // The profile is given before the brand connects and reaches the server after connection.
        controller.sendRating(brand, new UserProfile("Ann", "Lee (Home)", "+15550100", null, "https://img.test/me.png"));
        connected("b4");
        // Its value is used as the consumer id in the checks below.
        String consumerId = controller.getInvitationFormUrl(brand);
        assertEquals("Ann", await(() -> messaging.profile(brand, consumerId)).getString("firstName"));
        assertEquals(consumerId, await(() -> changed.isDone() ? changed.get() : null));
        // The last name is kept exactly as given, parentheses included.
        assertEquals("Lee (Home)", controller.userRepository.queryUser(consumerId).getData().getLastName());
    }

    @Test
    public void aKnownDialogAnswersItsQueryAtOnceAndUploadsReachTheServer() throws Exception {
        connected("q");
        Dialog dialog = agentConversation();
        messaging.agentMessage(brand, dialog.getConversationId(), "seen");
        await(() -> rows("select text from messages where dialogId=?", dialog.getDialogId()).equals("seen"));
        CompletableFuture<Boolean> answered = new CompletableFuture<>();
        // The dialog is already known locally, so the query must answer within five seconds.
        long start = System.currentTimeMillis();
        controller.dialogStore.queryMessages(dialog.getDialogId(), null, true, false, new com.evdedex.infra.ResponseCallback<Dialog, Exception>() {
            @Override
            public void onSuccess(Dialog queried) {
                answered.complete(true);
            }
        });
        await(() -> answered.isDone());
        assertTrue(System.currentTimeMillis() - start < 5000);

        // The data URL, 4 and 3 arrive at the server as one upload with dataUrl, width 4 and
        // height 3.
        controller.sendSurveyAnswer(brand, "data:image/png;base64,AAAA", 4, 3);
        JSONObject upload = await(() -> messaging.uploads(brand).isEmpty() ? null : messaging.uploads(brand).get(0));
        assertEquals("data:image/png;base64,AAAA,4,3", upload.getString("dataUrl") + "," + upload.getInt("width") + "," + upload.getInt("height"));
    }
}
