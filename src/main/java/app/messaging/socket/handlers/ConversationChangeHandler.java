/*
 * Turns each change notification into ConversationData for the brand that owns the subscription.
 * The batch is first offered to the brand's connection, and only when it declines are the entries
 * applied here, in order. An open conversation refreshes the conversation and dialog stores, the
 * active dialog, the TTR and the dialog's event subscription, and also the agent's details when
 * the agent is new. A close of the known conversation closes the stores and dialogs and tells the
 * UI.
 */
package app.messaging.socket.handlers;

import android.text.TextUtils;

import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.socket.ResponseHandler;

import app.conversation.Conversation;
import app.conversation.ConversationApi;
import app.conversation.ConversationData;
import app.conversation.Dialog;
import app.conversation.DialogHelper;
import app.conversation.UiController;
import app.conversation.data.history.ChangeEntry;
import app.conversation.data.history.Channel;
import app.conversation.data.history.Participants.ParticipantRole;
import app.conversation.data.notification.ConversationChangeNotification;
import app.conversation.data.types.CloseReason;
import app.conversation.data.types.ConversationState;
import app.messaging.MessagingController;
import app.sdk.api.model.ConversationInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the notifications of changed conversations the server pushes on the socket. The first
 * one of a session's subscription goes to the session's fetch (FetchConversationsTask); later
 * ones update the stores: a new or changed open conversation, or the close of the current one.
 */
public class ConversationChangeHandler extends ResponseHandler<ConversationChangeNotification, Object> {
    private static final String TAG = "ConversationChangeHandler";

    private final MessagingController controller;

    public ConversationChangeHandler(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public String getResponseType() {
        return "cqm.ExConversationChangeNotification";
    }

    @Override
    protected ConversationChangeNotification parseResponse(JSONObject json) throws JSONException {
        return new ConversationChangeNotification(json);
    }

    @Override
    protected boolean handleResponse(ConversationChangeNotification notification) {
        // The subscription id maps back to the brand; an unmatched id returns false and nothing is
        // stored.
        String brandId = controller.connectionHandler.getKeyOfSubscription(notification.body.getSubscriptionId());
        if (brandId == null) {
            Logger.INSTANCE.warn(TAG, "Conversation changes of an unknown subscription");
            return false;
        }
        List<ConversationData> conversations = new ArrayList<>();
        for (ChangeEntry change : notification.body.getChanges()) {
            // Null entries are skipped, so the list can be shorter than the changes array.
            if (change != null) {
                conversations.add(new ConversationData(change.result.details.getState(), change.result, brandId));
            }
        }
        // When the connection takes the batch, none of it is applied here; otherwise every entry
        // is applied in order.
        if (!controller.connectionHandler.getConnection(brandId).offerConversations(conversations)) {
            for (ConversationData data : conversations) {
                update(brandId, data);
            }
        }
        return true;
    }

    private void update(String brandId, ConversationData data) {
        Conversation current = controller.conversationStore.getByTargetId(data.targetId);
        // known holds only when the stored conversation for this target has this same conversation
        // id; it decides whether a started event is sent for an open conversation and whether a
        // close applies.
        boolean known = current != null && TextUtils.equals(current.getConversationId(), data.conversationId);
        ArrayList<Dialog> dialogs = DialogHelper.extractDialogs(data);
        if (data.state == ConversationState.OPEN) {
            // The active dialog is read before the stores change, so its agent can be compared
            // with the new one below.
            Dialog previous = controller.dialogStore.getActiveDialog();
            controller.conversationStore.updateOpenConversation(data);
            for (Dialog dialog : dialogs) {
                controller.dialogStore.updateDialog(dialog);
            }
            Dialog active = DialogHelper.getCurrentDialog(dialogs);
            // When no current dialog is found, the active dialog becomes null and the subscription
            // and agent steps are skipped.
            controller.dialogStore.setActiveDialog(active);
            ConversationApi api = new ConversationApi(controller);
            api.updateTtr(data.ttrType, api.calculateEffectiveTtr(brandId, data.timeout, data.sessionTimeout, data.latestSequence), brandId);
            if (active != null) {
                controller.getNotificationHelper().subscribe(controller, brandId, data.conversationId, active.getDialogId(),
                        active.getLastServerSequence(), false);
                String agentId = active.getAssignedAgentId();
                // Fetches details only for a non-empty agent who differs from the previous active
                // dialog's agent: a move from agent A to B fetches B, and a repeated notice for B
                // fetches nothing.
                if (!TextUtils.isEmpty(agentId) && (previous == null || !agentId.equals(previous.getAssignedAgentId()))) {
                    api.fetchAgentDetails(data.targetId, new String[]{agentId}, ParticipantRole.AGENT, active.getDialogId(), true, false);
                }
            }
            if (!known) {
                controller.uiEventNotifier.onConversationStarted(new ConversationInfo(data.conversationId, null));
            }
        } else if (data.state == ConversationState.CLOSE && known && current.getState() != ConversationState.CLOSE) {
            controller.conversationStore.closeConversation(data, true).execute();
            for (Dialog dialog : dialogs) {
                Dialog closed = controller.dialogStore.updateClosedDialog(data, dialog, true).getData();
                // Resolve messages are added for messaging dialogs, except when the close reason
                // is a timeout or the system.
                if (data.closeReason != CloseReason.TIMEOUT && data.closeReason != CloseReason.SYSTEM
                        && closed.getChannelType() == Channel.ChannelType.MESSAGING) {
                    new UiController(controller).addResolveMessage(data.targetId, closed, data.getPrimaryConsumerId(),
                            closed.getEndTimestamp(), true, null);
                }
            }
            controller.uiEventNotifier.onConversationClosed(new ConversationInfo(data.conversationId, data.closeReason));
        }
    }
}
