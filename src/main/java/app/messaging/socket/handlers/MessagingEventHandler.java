/*
 * Routes each change event, by event type and content class, into the data, dialog and form
 * stores; storeMessage is the common path that builds the message row and acts on the insert
 * result. Live socket events and other callers share onEvents, and the live flag alone decides
 * whether receipts are sent, typing is shown and subscriptions are completed. Two ChatMessage
 * classes are used: the sdk model for message rows and app.conversation.ChatMessage for file rows.
 */
package app.messaging.socket.handlers;

import com.evdedex.infra.database.DatabaseCommand;
import com.evdedex.infra.network.socket.ResponseHandler;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.messaging.background.filesharing.FileType;

import app.conversation.Dialog;
import app.conversation.InvitationState;
import app.conversation.command.DeliveryStatusUpdateCommand;
import app.conversation.data.history.ContentType;
import app.conversation.data.history.ConversationEvent;
import app.conversation.data.history.Participants;
import app.conversation.data.notification.ChangeEvent;
import app.conversation.data.notification.MessagingEventNotification;
import app.conversation.data.types.AcceptStatus;
import app.conversation.messages.content.FileMessage;
import app.conversation.messages.content.FormInvitation;
import app.conversation.messages.content.RichContent;
import app.conversation.messages.content.TextMessage;
import app.conversation.messages.content.UrlMessage;
import app.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the messaging events (messages, statuses, chat states) the server pushes for the
 * subscribed dialogs.
 */
public class MessagingEventHandler extends ResponseHandler<MessagingEventNotification, Object> {
    private final MessagingController controller;

    public MessagingEventHandler(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public String getResponseType() {
        return MessagingEventNotification.Companion.getType();
    }

    @Override
    protected MessagingEventNotification parseResponse(JSONObject json) throws JSONException {
        return new MessagingEventNotification(json);
    }

    @Override
    protected boolean handleResponse(MessagingEventNotification notification) {
        onEvents(notification.getEvents(), true);
        return true;
    }

    /**
     * Stores the events: text, file and form invitation messages and structured content as rows
     * (the consumer's own ones already stored are marked sent; files get their files row,
     * invitations their form), the agent's accept statuses as the states of the consumer's
     * messages, and each dialog's last sequence. Live events (from the socket) also answer new
     * agent messages of an open dialog with ACCEPT, show the agent's typing, and, once stored,
     * complete the dialog's subscription (SubscriptionManager.consumeEvent).
     */
    public void onEvents(List<ChangeEvent> changes, boolean live) {
        // A LinkedHashSet keeps each dialog once, in first-seen order, so each dialog gets one
        // sync after the loop.
        Set<String> dialogIds = new LinkedHashSet<>();
        for (ChangeEvent change : changes) {
            ConversationEvent event = change.event;
            // A change with no event is skipped entirely, and neither its sequence nor its dialog
            // is recorded.
            if (event == null) {
                continue;
            }
            dialogIds.add(change.dialogId);
            // The sequence is stored for every event with content, even one that matches no branch
            // below.
            controller.dialogStore.updateSequence(change.dialogId, change.sequence);
            Dialog dialog = controller.dialogStore.getDialogById(change.dialogId);
            // Originator metadata decides the side when present; without it, the originator id is
            // compared with the brand's invitation form URL, and a missing dialog counts as the
            // agent side.
            boolean fromConsumer = change.originatorMetadata != null
                    ? change.originatorMetadata.role == Participants.ParticipantRole.CONSUMER
                    : dialog != null && change.originatorId.equals(controller.getInvitationFormUrl(dialog.getBrandId()));
            // Consumer text becomes CONSUMER_URL when the content is also a UrlMessage, and
            // CONSUMER otherwise; all other text is stored as AGENT.
            if (event.type == ConversationEvent.EventType.ContentEvent && event.content instanceof TextMessage) {
                storeMessage(change, ((TextMessage) event.content).getText(), event.contentType,
                        fromConsumer ? (event.content instanceof UrlMessage ? ChatMessage.MessageType.CONSUMER_URL
                                : ChatMessage.MessageType.CONSUMER) : ChatMessage.MessageType.AGENT, live, null);
            } else if (event.type == ConversationEvent.EventType.RichContentEvent && event.content instanceof RichContent) {
                // Structured content is always stored as an agent message with the structured
                // content MIME type, whoever sent it.
                storeMessage(change, ((RichContent) event.content).getJson(), ContentType.text_structured_content.getMimeType(),
                        ChatMessage.MessageType.AGENT, live, null);
            } else if (event.type == ConversationEvent.EventType.ContentEvent && event.content instanceof FileMessage) {
                storeFile(change, (FileMessage) event.content, fromConsumer, live);
            } else if (event.type == ConversationEvent.EventType.ContentEvent && event.content instanceof FormInvitation && !fromConsumer) {
                storeInvitation(change, (FormInvitation) event.content, dialog, live);
            } else if (event.type == ConversationEvent.EventType.AcceptStatusEvent && !fromConsumer
                    && (event.acceptStatus == AcceptStatus.ACCEPT || event.acceptStatus == AcceptStatus.READ)) {
                // Only ACCEPT and READ from the agent side change states; valueOf maps by enum
                // name, so MessageState needs constants with exactly those names or it throws
                // IllegalArgumentException.
                controller.dataStore.updateSequenceStates(change.dialogId, event.sequenceList,
                        ChatMessage.MessageState.valueOf(event.acceptStatus.name()));
            } else if (event.type == ConversationEvent.EventType.ChatStateEvent && !fromConsumer && live) {
                // The typing agent's details (its avatar) go to the screen before its typing.
                boolean typing = event.chatState == com.evdedex.infra.message.ChatState.COMPOSING;
                controller.userRepository.queryUser(change.originatorId).setResultCallback(agent -> {
                    controller.updateTypingInfo(agent, typing);
                    controller.uiEventNotifier.onTypingIndicator(typing);
                }).execute();
            }
        }
        if (live) {
            for (String dialogId : dialogIds) {
                // consumeEvent runs only in the sync command's success callback, so a failed sync
                // leaves the dialog's subscription incomplete.
                controller.dataStore.createSyncCommand()
                        .setSuccessCallback(ignored -> controller.getNotificationHelper().consumeEvent(dialogId)).execute();
            }
        }
    }

    /** A file's message (the agent's, or the consumer's from another device) gets its files row with the file's path and preview. */
    private void storeFile(ChangeEvent change, FileMessage file, boolean fromConsumer, boolean live) {
        // The extension decides the category: a consumer file is a document, a voice note or, for
        // any other category, an image.
        FileType.Category category = FileType.fromExtension(file.getFileType()).getCategory();
        // Agent files of every category are stored as AGENT_IMAGE.
        ChatMessage.MessageType type = !fromConsumer ? ChatMessage.MessageType.AGENT_IMAGE
                : category == FileType.Category.DOCUMENT ? ChatMessage.MessageType.CONSUMER_DOCUMENT
                : category == FileType.Category.VOICE ? ChatMessage.MessageType.CONSUMER_VOICE
                : ChatMessage.MessageType.CONSUMER_IMAGE;
        // The files row is added in the inserted callback, so it exists only when a new message
        // row was created; its local path starts null, and the preview first goes through
        // savePreview.
        storeMessage(change, file.getCaption(), change.event.contentType, type, live, rowId -> controller.stateManager.addFileMessage(rowId,
                new app.conversation.ChatMessage(controller.getFileTransferManager().savePreview(file.getPreview()), file.getFileType(),
                        null, file.getRelativePath(), rowId)).getData());
    }

    /** The agent's invitation to a secure form: kept as a form of the dialog's target, and shown as a message. */
    private void storeInvitation(ChangeEvent change, FormInvitation invitation, Dialog dialog, boolean live) {
        // Without a known dialog the form is not kept, but the message is still stored.
        if (dialog != null) {
            controller.dataStore.formStore.addForm(new InvitationState(invitation.getInvitationId(), invitation.getFormId(),
                    invitation.getTitle(), invitation.getTitle(), dialog.getTargetId(), change.dialogId, change.eventId));
        }
        try {
            storeMessage(change, invitation.toJson().toString(), change.event.contentType, ChatMessage.MessageType.AGENT_FORM, live, null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores the message; an agent's message keeps its quick replies (JSON) as its metadata. A new
     * row is handed to inserted, when there is one.
     */
    private void storeMessage(ChangeEvent change, String text, String contentType, ChatMessage.MessageType type, boolean live,
                              DatabaseCommand.ResultCallback<Long> inserted) {
        // The side comes from the type name prefix, so CONSUMER, CONSUMER_URL and the consumer
        // file types count as the consumer's, and AGENT types do not.
        boolean fromConsumer = type.name().startsWith("CONSUMER");
        ChatMessage message = new ChatMessage(change.originatorId, text, change.serverTimestamp, change.dialogId,
                change.eventId, type, ChatMessage.MessageState.RECEIVED, change.sequence, contentType, EncryptionVersion.NONE);
        if (!fromConsumer) {
            message.setMetadata(change.event.quickReplies);
        }
        controller.dataStore.addMessage(message, false).setSuccessCallback(rowId -> {
            // -1 means no row was inserted; the consumer's stored message is then found by event
            // id and sequence.
            if (rowId == -1 && fromConsumer) {
                controller.dataStore.markMessageSent(change.eventId, change.sequence);
            }
            // The file callback runs only for a real insert, so a repeated event never gets a
            // second files row.
            if (rowId != -1 && inserted != null) {
                inserted.onResult(rowId);
            }
            Dialog dialog = controller.dialogStore.getDialogById(change.dialogId);
            // ACCEPT is sent only for a newly inserted agent message from a live event in an open
            // dialog, so replayed history and duplicates send nothing.
            if (rowId != -1 && !fromConsumer && live && dialog != null && dialog.isOpen()) {
                new DeliveryStatusUpdateCommand(controller.brandManager.getConnectionUrl(dialog.getBrandId()), change.eventId,
                        dialog.getConversationId(), change.dialogId, change.sequence, AcceptStatus.ACCEPT).execute();
            }
        }).execute();
    }
}
