/*
 * Sends a consumer text message. It stores the message as a PENDING row first and publishes it
 * after the insert callback fires. execute picks between the current dialog and a new
 * conversation: an open conversation whose active dialog is OPEN, QUEUED or PENDING gets the
 * message directly. A closed dialog, or a conversation that is missing or not open, leads to a
 * pending conversation and dialog under temporary ids and a create-conversation request. An open
 * conversation with no active dialog is closed first, and a new conversation follows whether the
 * close succeeds or fails. Once the row is stored, sendMessageIfDialogOpen sends the request, or
 * queues it on a PENDING dialog.
 */
package app.conversation.command;

import com.evdedex.infra.database.DatabaseCommand;
import com.evdedex.infra.RequestTask;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.utils.EventIds;
import com.evdedex.infra.utils.TextChecks;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.utils.EncryptionVersion;

import app.conversation.data.types.ConversationState;
import app.conversation.data.types.DialogState;
import app.conversation.data.history.ContentType;
import app.conversation.data.history.JsonArrayHolder;
import app.core.messaging.commands.CloseConversationCommand;
import app.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;
import app.conversation.Conversation;
import app.conversation.Dialog;
import app.sdk.messaging.network.socket.requests.CreateConversationRequest;
import app.conversation.request.SendMessageRequest;
import app.sdk.messaging.network.tracking.ActionType;

public class SendMessageCommand implements RequestTask {
    private static final String TAG = "SendMessageCommand";

    protected final MessagingController session;
    protected com.evdedex.infra.utils.MaskedMessage message;
    protected String conversationId;
    protected String consumerId;
    /**
     * Overwritten with a fresh id on every addMessageToDbAndSend call. It is the row's event id
     * and also the sequence passed to createMessage.
     */
    protected String eventId;
    protected String brandId;
    protected JsonArrayHolder metadata;

    public SendMessageCommand(MessagingController session, String conversationId, String brandId, com.evdedex.infra.utils.MaskedMessage
            chatMessage) {
        this.session = session;
        this.brandId = brandId;
        this.conversationId = conversationId;
        this.message = chatMessage;
    }

    public SendMessageCommand(MessagingController session, String conversationId, String brandId, com.evdedex.infra.utils.MaskedMessage
            chatMessage, JsonArrayHolder metadata) {
        this(session, conversationId, brandId, chatMessage);
        this.metadata = metadata;
    }

    /**
     * Uses fixed temporary ids and no timestamp, so the request keeps whatever timestamp it sets
     * itself.
     */
    private CreateConversationRequest createTempConversation() {
        String dummyConversationId = "TEMP_CONVERSATION";
        String dummyDialogId = "TEMP_DIALOG";
        return createTemporaryDialog(dummyConversationId, dummyDialogId, null);
    }

    /**
     * The row id is unused. The active dialog is looked up again here, after the insert completes,
     * so the dialog state at that moment decides between sending and queueing.
     */
    private void onMessageAdded(ChatMessage messageDB, Long row) {
        Logger.INSTANCE.info(TAG, "Send message, time: " + messageDB.getTimestamp());
        sendMessageIfDialogOpen();
    }

    private void sendOnNewConversation() {
        // The pending conversation and dialog are created before the message is stored, and the
        // conversation is requested once the row's insert is queued: the answer moves the
        // temporary dialog's rows to the real dialog after it.
        CreateConversationRequest event = createAndSaveConversation();
        String dummyDialogId = "TEMP_DIALOG";
        addMessageToDbAndSend(dummyDialogId, message);
        publishConversation(event);
        Logger.INSTANCE.debug(TAG,"sendOnNewConversation: " + Logger.INSTANCE.mask(message));
    }

    /**
     * When called from sendOnNewConversation, dialogId is the temporary dialog id, so the row is
     * stored under it.
     */
    protected void addMessageToDbAndSend(String dialogId, com.evdedex.infra.utils.MaskedMessage message) {
        eventId = EventIds.newEventId();
        Logger.INSTANCE.info(TAG, "addMessageToDBAndSend: mEventId = " + eventId + " dialog ID = " + dialogId);
        ChatMessage dbMessage = buildChatMessage(dialogId, message);

        if (metadata != null && metadata.getArray() != null) {
            dbMessage.setMetadata(metadata.getArray().toString());
        }

        // The send happens only in the insert callback, so a message is never published before its
        // row exists.
        DatabaseCommand command = session.dataStore.addMessage(dbMessage, true);
        command.setResultCallback((DatabaseCommand.ResultCallback<Long>) rowId -> onMessageAdded(dbMessage, rowId));
        command.execute();

        // When message.isMasked() is true, a second SYSTEM_MASKED row with text from message.getMaskNotice() is
        // stored. It is only written to the store and never sent as a request here.
        if(this.message.isMasked()) {
            // A separate event id keeps the notice a distinct row from the message it follows.
            String systemMessageEventId = EventIds.newEventId();
            ChatMessage systemMessageDB = new ChatMessage(
                    dbMessage.getOriginatorId(),
                    message.getMaskNotice(),
                    dbMessage.getTimestamp() + 1, // the system message is placed right after the original message
                    dbMessage.getDialogId(),
                    systemMessageEventId,
                    ChatMessage.MessageType.SYSTEM_MASKED,
                    ChatMessage.MessageState.RECEIVED,
                    -3,
                    ContentType.text_plain.getMimeType(),
                    EncryptionVersion.NONE);
            session.dataStore
                    .addMessage(systemMessageDB, true)
                    .execute();
        }
    }

    /**
     * The text comes from message.getSentText(), not from the stored row. metadata may be null when the
     * four-argument constructor was used.
     */
    protected SendMessageRequest createMessage(MessagingController session, String messageSequence, String conversationId, String brandId, String dialogId, String consumerId) {
        SendMessageRequest request = new SendMessageRequest(session, messageSequence, conversationId, brandId, dialogId, consumerId);
        request.setTextContent(message.getSentText());
        request.setDeliveryStatusInfo(metadata);
        return request;
    }

    /**
     * message.isMasked() selects the masked variants and TextChecks.containsUrl(message.getText()) selects the URL variants.
     * consumerId and eventId must already be set, and the row always starts PENDING.
     */
    protected ChatMessage buildChatMessage(String dialogId, com.evdedex.infra.utils.MaskedMessage message) {
        ChatMessage.MessageType messageType;
        if (message.isMasked()) { // Masked message
            if (TextChecks.containsUrl(message.getText())) { // URL message
                messageType = ChatMessage.MessageType.CONSUMER_URL_MASKED;
            } else { // Generally masked message
                messageType = ChatMessage.MessageType.CONSUMER_MASKED;
            }
        } else { // Regular message
            if (TextChecks.containsUrl(message.getText())) {         // URL message
                messageType = ChatMessage.MessageType.CONSUMER_URL;
            } else {                        // Generally regular message
                messageType = ChatMessage.MessageType.CONSUMER;
            }
        }

        return new ChatMessage(consumerId,
                message.getText(),
                System.currentTimeMillis(),
                dialogId,
                eventId,
                messageType,
                ChatMessage.MessageState.PENDING,
                EncryptionVersion.NONE);
    }

    @Override
    public void execute() {
        Dialog dialog = session.dialogStore.getActiveDialog();
        Conversation conversation = session.conversationStore.getByTargetId(conversationId);
        boolean isConversationOpen = conversation != null && conversation.getState() == ConversationState.OPEN;

        // The consumer id is looked up by conversationId before any branch, because
        // buildChatMessage reads it for every path.
        consumerId = session.userRepository.getConsumerId(conversationId);
        if (isConversationOpen) {
            if (dialog == null) {
                String errorMsg = "'Zombie Conversation' state occurred (One conversation is open without open dialogs) " +
                        "while the consumer is trying to send a message! Closing this conversation" +
                        " and open a new one....";
                Logger.INSTANCE.warn(TAG, errorMsg);
                CloseConversationCommand resolveConversationCommand = new CloseConversationCommand(session.conversationStore,
                        conversationId,
                        session.brandManager.getConnectionUrl(brandId));

                resolveConversationCommand.setResultCallback(new ResponseCallback<String, Throwable>() {
                    @Override
                    public void onError(Throwable error) {
                        Logger.INSTANCE.error(TAG, ErrorCode.ERR_000000A7, "Failed to resolve conversation before creating a new one, continuing with creating anyway", error);
                        sendOnNewConversation();
                    }

                    @Override
                    public void onSuccess(String entityId) {
                        sendOnNewConversation();
                    }
                });
                resolveConversationCommand.execute();
                return;
            }

            Logger.INSTANCE.debug(TAG, "Send message - dialog = " + dialog.getDialogId() +", " + dialog.getState());
            // A dialog state other than these four stores nothing and sends nothing.
            switch (dialog.getState()) {
                case OPEN:
                case QUEUED:
                case PENDING:
                    // QUEUED is stored like OPEN, but when the insert completes,
                    // sendMessageIfDialogOpen logs an unhandled state for a QUEUED dialog and does
                    // not publish.
                    addMessageToDbAndSend(dialog.getDialogId(), message);
                    break;
                case CLOSE:
                    sendOnNewConversation();
                    break;
            }
        } else {
            sendOnNewConversation();
        }
    }

    /**
     * A null time leaves the request's own timestamp unchanged. The request id is recorded as the
     * conversation store's event timestamp in both cases.
     */
    protected CreateConversationRequest createTemporaryDialog(String tempConversationId, String tempDialogId, Long time) {
        CreateConversationRequest createConversationRequest = new CreateConversationRequest(session, conversationId, brandId, tempConversationId, tempDialogId);
        if (time != null) {
            createConversationRequest.setTimestamp(time);
        }
        session.conversationStore.setEventTimestamp(createConversationRequest.getRequestId());
        return createConversationRequest;
    }

    /**
     * The pending conversation and the pending dialog are both keyed by the same request id, which
     * ties them to the create-conversation request sent later.
     */
    protected CreateConversationRequest createAndSaveConversation() {
        CreateConversationRequest request = createTempConversation();
        session.conversationStore.createPending(conversationId, brandId, request.getRequestId());
        session.dialogStore.createPendingDialog(conversationId, brandId, request.getRequestId());
        return request;
    }

    public String getEventId() {
        return eventId;
    }

    public void publishConversation(CreateConversationRequest conversationEvent) {
        com.evdedex.infra.network.socket.SocketManager.getInstance().send(conversationEvent);
    }

    /**
     * The request is tracked as PUBLISH under its request id cast to int, together with the event
     * id of the stored row.
     */
    protected void publishSentMessage(String dialogId, SendMessageRequest editMessageRequest) {
        com.evdedex.infra.network.socket.SocketManager.getInstance().send(editMessageRequest);
        session.dataStore.requestTracker.track(ActionType.PUBLISH, (int)editMessageRequest.getRequestId(), brandId, dialogId, eventId);
    }

    /**
     * A PENDING dialog gets a request built with its current ids, held in its pending list rather
     * than sent. Any other state, or no active dialog, is logged as an error and the stored row is
     * left unchanged.
     */
    protected void sendMessageIfDialogOpen() {
        Dialog dialog = session.dialogStore.getActiveDialog();
        if (dialog != null) {

            Logger.INSTANCE.debug(TAG,"sendMessageIfDialogIsOpen: " + dialog.getState());

            if (dialog.getState() == DialogState.OPEN) {
                SendMessageRequest messageRequest = createMessage(session, eventId, conversationId, brandId, dialog.getDialogId(), dialog.getConversationId());
                publishSentMessage(dialog.getDialogId(), messageRequest);
            } else if (dialog.getState() == DialogState.PENDING) { // Queue the request on the pending dialog
                SendMessageRequest messageRequest = createMessage(session, eventId, conversationId, brandId, dialog.getDialogId(), dialog.getConversationId());
                dialog.getPendingRequests().add(messageRequest);
            } else {
                Logger.INSTANCE.error(TAG, ErrorCode.ERR_000000A8,"sendMessageIfDialogIsOpen: unhandled dialog state:" + dialog.getState());
            }
        } else {
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_000000A9, "sendMessageIfDialogIsOpen: Failed to find an active dialog!");
        }
    }
}
