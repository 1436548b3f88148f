/*
 * Carries out the conversation tasks the stores ask for, using the stores, repositories and
 * notifier of one MessagingController. Work that reads or writes stores (the welcome message,
 * refetching dialogs) runs on DatabaseExecutor. Profile fetches send one socket request per user,
 * and each request's callback saves the profile and reports to the caller. ChatMessage here is the
 * imported sdk class, which the single-type import makes shadow app.conversation.ChatMessage.
 */
package app.conversation;

import android.text.TextUtils;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.database.DatabaseExecutor;
import com.evdedex.infra.encryption.Encryption;
import com.evdedex.infra.network.socket.SocketRequestCallback;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.message.WelcomeMessage;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.EventIds;

import app.conversation.data.history.ContentType;
import app.conversation.data.history.Participants.ParticipantRole;
import app.conversation.data.types.TtrType;
import app.conversation.fetch.FetchConversationManager;
import app.messaging.MessagingController;
import app.sdk.api.model.types.user.UserType;
import app.sdk.messaging.model.ChatMessage;
import app.sdk.messaging.conversation.ConversationEvent;
import app.sdk.messaging.network.socket.requests.GetUserProfileRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the stores ask of the conversation flow: the welcome message, dialogs, TTR, participants'
 * details and the message-sent notice.
 */
public class ConversationApi {
    private static final String TAG = "ConversationApi";

    /**
     * The source of every store, repository, brand manager and notifier this class uses.
     */
    private final MessagingController controller;

    public ConversationApi(MessagingController controller) {
        this.controller = controller;
    }

    /**
     * Stores the welcome message as the first message of the brand's next conversation: an agent
     * message in a locked conversation of its own (which the screen lists, and nothing sends to the
     * server), with its quick replies (structured content publishing their texts) as its metadata.
     * A message for the first conversation only is left out once the brand has had one.
     */
    public void sendWelcomeMessage(String brandId, WelcomeMessage welcomeMessage) {
        // Checked on the caller's thread, so an empty message never queues work.
        if (welcomeMessage.isEmpty()) {
            return;
        }
        DatabaseExecutor.execute(() -> {
            // Any last closed conversation of the brand counts as a first conversation having
            // happened.
            if (welcomeMessage.getMode() == WelcomeMessage.DisplayMode.FIRST_TIME_CONVERSATION
                    && controller.conversationStore.findLastClosed(brandId) != null) {
                return;
            }
            long now = System.currentTimeMillis();
            // A fresh id on each call, so every welcome message gets a conversation of its own.
            String conversationId = "WELCOME_" + EventIds.newEventId();
            controller.conversationStore.createDummyConversation(brandId, conversationId, now);
            // Stored as an agent message already received, with plain text type and no encryption,
            // timed like its conversation.
            ChatMessage message = new ChatMessage("", welcomeMessage.getText(), now, conversationId, EventIds.newEventId(),
                    ChatMessage.MessageType.AGENT, ChatMessage.MessageState.RECEIVED, -4,
                    ContentType.text_plain.getMimeType(), EncryptionVersion.NONE);
            // A missing quick_replies_key or unparsable text is only logged; the message is still
            // stored, without metadata.
            try {
                message.setMetadata(new JSONObject(Encryption.decrypt(EncryptionVersion.VERSION_1, welcomeMessage.toJson(true)))
                        .getJSONObject("quick_replies_key").toString());
            } catch (JSONException e) {
                Logger.INSTANCE.warn(TAG, "Welcome message without its quick replies", e);
            }
            controller.dataStore.addMessage(message, false).execute();
        });
    }

    /** Brings the dialogs and messages of the brand's last closed conversation again (AUTH consumers). */
    public void fetchDialogs(String brandId) {
        DatabaseExecutor.execute(() -> {
            // Only the latest closed conversation is fetched again; when there is none, the call
            // only logs.
            Conversation conversation = controller.conversationStore.findLastClosed(brandId);
            if (conversation == null) {
                Logger.INSTANCE.debug(TAG, "fetchDialogs: brand " + brandId + " has no closed conversation");
                return;
            }
            // The dialogs are read from the store synchronously with getData, inside the database
            // task.
            new FetchConversationManager(controller).fetchConversation(conversation,
                    controller.dialogStore.loadDialogsByConversationId(conversation.getConversationId()).getData());
        });
    }

    /**
     * The TTR in ms that applies: a manual ETTR when there is one, else the TTR, or the time left
     * of a delay when that is longer.
     */
    public long calculateEffectiveTtr(String brandId, long ttr, long manualEttr, long delayTillWhen) {
        // Zero or less means there is no manual ETTR.
        long effective = manualEttr > 0 ? manualEttr : ttr;
        // Example: ttr 600000, no ETTR and a delay ending 900000 ms from now give max(600000,
        // 900000) = 900000. Once the delay has passed, its remainder is negative and the TTR wins.
        return Math.max(effective, delayTillWhen - System.currentTimeMillis());
    }

    /** Stores the brand's TTR type. */
    public void updateTtr(TtrType ttrType, long effectiveTtr, String brandId) {
        Logger.INSTANCE.debug(TAG, "TTR of brand " + brandId + ": " + ttrType + ", effective " + effectiveTtr + " ms");
        controller.conversationStore.updateTtrType(brandId, ttrType, -1);
    }

    /**
     * Brings each user's profile (name, nickname, avatar) from the server and stores it; the
     * callback hears each user's result.
     */
    public void fetchUserDetails(String targetId, String[] userIds, ParticipantRole role, String dialogId,
                                 boolean updateUi, boolean fromHistory, ResponseCallback<UserDetails, Exception> callback) {
        String url = controller.brandManager.getConnectionUrl(targetId);
        for (String userId : userIds) {
            // Null or empty ids are skipped, so the callback hears only about ids that got a
            // request.
            if (TextUtils.isEmpty(userId)) {
                continue;
            }
            GetUserProfileRequest request = new GetUserProfileRequest(url, userId,
                    role == ParticipantRole.CONSUMER ? UserType.CONSUMER : UserType.AGENT);
            request.setCallback(new SocketRequestCallback<UserDetails>() {
                @Override
                public void onResponse(UserDetails user) {
                    // A null answer is handled as a failure, so the callback gets onError instead
                    // of onSuccess.
                    if (user == null) {
                        onFailure();
                        return;
                    }
                    // The profile is tied to the target before it is saved.
                    user.setBrandId(targetId);
                    controller.userRepository.saveUserProfile(user);
                    if (callback != null) {
                        callback.onSuccess(user);
                    }
                }

                @Override
                public void onFailure() {
                    Logger.INSTANCE.warn(TAG, "No profile of user " + Logger.INSTANCE.mask(userId));
                    if (callback != null) {
                        callback.onError(new Exception("No profile of user " + userId));
                    }
                }
            });
            // Each user gets a request of its own, so the callback may be called once per user.
            SocketManager.getInstance().send(request);
        }
    }

    /** Same as fetchUserDetails without a callback, for the agents of a dialog. */
    public void fetchAgentDetails(String targetId, String[] agentIds, ParticipantRole role, String dialogId,
                                  boolean updateUi, boolean fromHistory) {
        // With a null callback, results are only saved and not reported.
        fetchUserDetails(targetId, agentIds, role, dialogId, updateUi, fromHistory, null);
    }

    /** Tells the app that a message of the conversation was sent. */
    public static void notifyMessageSent(MessagingController controller, String conversationId) {
        Logger.INSTANCE.debug(TAG, "Message of " + conversationId + " sent");
        // The event carries no conversation data, so listeners learn only that a message was sent.
        controller.uiEventNotifier.onMessageSent(new ConversationEvent(null, null, null));
    }
}
