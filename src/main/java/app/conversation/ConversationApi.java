package app.conversation;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.message.WelcomeMessage;

import app.conversation.data.history.Participants.ParticipantRole;
import app.conversation.data.types.TtrType;
import app.messaging.MessagingController;

/**
 * What the stores ask of the conversation flow: the welcome message, dialogs, TTR, participants'
 * details and the message-sent notice.
 */
public class ConversationApi {
    private final MessagingController controller;

    public ConversationApi(MessagingController controller) {
        this.controller = controller;
    }

    /** Stores the welcome message as the first message of the brand's next conversation. */
    public void sendWelcomeMessage(String brandId, WelcomeMessage welcomeMessage) {
        // TODO stores: add the welcome message (and its quick replies) as an agent message of the brand.
        throw new UnsupportedOperationException("TODO stores: welcome message");
    }

    /** Brings the dialogs of the brand's closed conversation again (AUTH consumers). */
    public void fetchDialogs(String brandId) {
        // TODO flow: fetch the brand's last conversation's dialogs and messages (FetchConversationManager).
        throw new UnsupportedOperationException("TODO flow: fetch dialogs");
    }

    /** The TTR in ms that applies: the conversation's TTR, a delay until a sequence, or the manual ETTR. */
    public long calculateEffectiveTtr(String brandId, long ttr, long manualEttr, long delayTillWhen) {
        // TODO stores: pick the effective TTR from the TTR, the manual ETTR and the delay.
        throw new UnsupportedOperationException("TODO stores: effective TTR");
    }

    /** Stores the brand's TTR type and broadcasts the effective TTR to the conversation screen. */
    public void updateTtr(TtrType ttrType, long effectiveTtr, String brandId) {
        // TODO stores: update the conversation's TTR type (ConversationStore.updateTtrType) and broadcast BROADCAST_UPDATE_CONVERSATION_TTR.
        throw new UnsupportedOperationException("TODO stores: update TTR");
    }

    /** Brings the users' details (names, avatars) and stores them; the callback hears the result. */
    public void fetchUserDetails(String targetId, String[] userIds, ParticipantRole role, String dialogId,
                                 boolean updateUi, boolean fromHistory, ResponseCallback<UserDetails, Exception> callback) {
        // TODO stores: fetch each user's profile, save it with UserRepository and call back.
        throw new UnsupportedOperationException("TODO stores: fetch user details");
    }

    /** Same as fetchUserDetails without a callback, for the agents of a dialog. */
    public void fetchAgentDetails(String targetId, String[] agentIds, ParticipantRole role, String dialogId,
                                  boolean updateUi, boolean fromHistory) {
        fetchUserDetails(targetId, agentIds, role, dialogId, updateUi, fromHistory, null);
    }

    /** Tells the app that a message of the conversation was sent. */
    public static void notifyMessageSent(MessagingController controller, String conversationId) {
        // TODO controller: tell the app (uiEventNotifier.onMessageSent) that the message was published.
        throw new UnsupportedOperationException("TODO controller: message sent");
    }
}
