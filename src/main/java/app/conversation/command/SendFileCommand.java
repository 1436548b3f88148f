/*
 * Sends a file message. It stores a QUEUED chat row plus a linked file record, moves the row's
 * state according to the active dialog, and builds a SendFileRequest carrying a base64 data URL
 * for the superclass send path. Callers supply file details through setFileInfo before the request
 * is built. A FileCommandListener gets onProgress once both rows exist and onComplete once the
 * row's dialog ID is updated. With no usable dialog, the message is stored under TEMP_DIALOG while
 * a conversation is created and published. Subclasses choose the chat row type through
 * getContentType.
 */
package app.conversation.command;

import com.evdedex.infra.database.DatabaseCommand;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.infra.utils.EventIds;
import com.evdedex.infra.utils.EncryptionVersion;

import app.conversation.data.history.ContentType;
import app.conversation.data.types.ConversationState;
import app.conversation.data.types.DialogState;
import app.messaging.MessagingController;
import app.messaging.MessagingManager;
import app.conversation.Conversation;
import app.conversation.ConversationData;
import app.conversation.Dialog;
import app.sdk.messaging.model.ChatMessage;
import app.sdk.messaging.network.flow.FlowInfo;
import app.sdk.messaging.network.flow.FlowMessageCommand;
import app.sdk.messaging.network.socket.requests.CreateConversationRequest;
import app.conversation.request.SendFileRequest;
import app.conversation.request.SendMessageRequest;

public abstract class SendFileCommand extends SendMessageCommand {

    /**
     * MIME type used both as the data URL prefix and as the chat row's content type.
     */
    private final String mimeType;
    private String thumbnailPath;
    private String localPath;
    /**
     * Database row of the chat message. It stays -1 until onMessageInserted records the inserted
     * ID, and failMessage skips its error update while it is -1.
     */
    protected long rowId = -1;
    private String fileType;
    private String fileName;
    /**
     * Sent as the file's content URL. It is filled from the message's sent text.
     */
    protected String contentUrl;
    /**
     * Protected so SendDocumentCommand can overwrite it after setFileInfo.
     */
    protected String dataUrl;
    /**
     * Stored in the file record built in onMessageInserted, not in the chat row.
     */
    private final String contentType;
    /**
     * When true, publishSentMessage sends through FlowMessageCommand with flowInfo instead of the
     * superclass path. setCustomFlow sets both fields together.
     */
    private boolean customFlow;
    private FlowInfo flowInfo;
    /**
     * Optional. Each place that calls it checks for null first.
     */
    protected FileCommandListener listener;

    public SendFileCommand(MessagingController controller, String brandId, String conversationId, String sourcePath, String thumbnailPath, String filePath,
                           String s3Url, MaskedMessage message) {
        super(controller, brandId, conversationId, message);
        // Constructor names don't match the fields. sourcePath becomes mimeType, filePath becomes
        // localPath and s3Url becomes contentType. contentUrl comes from message.getSentText().
        this.mimeType = sourcePath;
        this.thumbnailPath = thumbnailPath;
        this.localPath = filePath;
        this.message = message;
        this.contentUrl = message.getSentText();
        this.contentType = s3Url;
    }

    /**
     * Reads fileName, fileType and dataUrl, so setFileInfo must run first; otherwise null is
     * passed for them.
     */
    @Override
    protected SendMessageRequest createMessage(MessagingController controller, String brandId, String conversationId, String eventId, String consumerId, String visitorName) {
        SendFileRequest sendFileRequest = new SendFileRequest(controller, brandId, conversationId, eventId, consumerId, visitorName);
        sendFileRequest.setFileContent(contentUrl, fileName, fileType, dataUrl);
        return sendFileRequest;
    }

    protected abstract ChatMessage.MessageType getContentType(MaskedMessage message);

    /**
     * New rows start QUEUED, with the current time and the eventId set by addMessageToDbAndSend.
     * The first constructor argument comes from session.getInvitationFormUrl for this
     * conversation.
     */
    @Override
    protected ChatMessage buildChatMessage(String dialogId, MaskedMessage message)
    {
        return new ChatMessage(session.getInvitationFormUrl(this.conversationId),
                message.getText(),
                System.currentTimeMillis(),
                dialogId,
                super.eventId,
                getContentType(message),
                ChatMessage.MessageState.QUEUED,
                EncryptionVersion.NONE);
    }

    @Override
    public void execute() {

        Logger.INSTANCE.info("SendFileCommand", "Sending file message. creating new conversation if there is no open one.");
        consumerId = session.userRepository.getConsumerId(conversationId);
        Dialog dialog = session.dialogStore.getActiveDialog();
        consumerId = session.userRepository.getConsumerId(conversationId);

        // No active dialog: the message is stored under TEMP_DIALOG, and a new conversation is
        // created and published.
        if (dialog == null) {
            Logger.INSTANCE.error("SendFileCommand", ErrorCode.ERR_000000AF, "SHOULD NEVER HAPPEN!!");
            addMessageToDbAndSend("TEMP_DIALOG", message);
            publishConversation(createAndSaveConversation());
        } else {
            Logger.INSTANCE.info("SendFileCommand", "checking current dialog, state - " + dialog.getState());

            // Only CLOSE, OPEN, PENDING and QUEUED are handled; any other state leaves the row
            // untouched. markFailed and markPending both update the row held in rowId.
            switch (dialog.getState()) {
                case CLOSE:
                    Logger.INSTANCE.info("SendFileCommand", "Dialog is closed. Fail the file message");
                    markFailed();
                    break;

                case OPEN:
                case PENDING:
                    Logger.INSTANCE.info("SendFileCommand", "Dialog is open/pending. Sending message");
                    markPending();
                    break;

                case QUEUED:
                    Logger.INSTANCE.info("SendFileCommand", "Dialog is queued and waiting to be created...");
                    markPending();
                    // QUEUED also asks the server to create the conversation, reusing the queued
                    // dialog's IDs and start time.
                    createConversation(dialog.getConversationId(), dialog.getDialogId(), dialog.getStartTimestamp());
                    break;
            }
        }

        // Runs after every branch, including CLOSE and the no-dialog fallback.
        sendMessageIfDialogOpen();
    }

    @Override
    protected void publishSentMessage(String eventId, SendMessageRequest request) {
        if (customFlow)
            new FlowMessageCommand(flowInfo, request).execute();
        else
            super.publishSentMessage(eventId, request);
    }

    /**
     * Resolves the dialog first, which may create or publish a conversation, then stores the
     * message. Any exception is logged and not rethrown, so the caller gets no failure signal.
     */
    public void addMessageToDB() {
        try {
            Logger.INSTANCE.debug("SendFileCommand", "addMessageToDB");
            String dialogId = resolveDialogId();
            Logger.INSTANCE.debug("SendFileCommand", "addMessageToDB File! - dialogId = " + dialogId);
            addMessageToDbAndSend(dialogId, this.message);
        } catch (Exception ex) {
            Logger.INSTANCE.error("SendFileCommand", ErrorCode.ERR_000000AA, "Exception while adding message to database or sending it.", ex);
        }
    }

    /**
     * Marks the row ERROR only once an insert has set rowId, then closes whatever conversation or
     * dialog is still QUEUED. The placeholder ConversationData uses TEMP_CONVERSATION as its ID
     * and the real conversationId as targetId.
     */
    public void failMessage() {
        Logger.INSTANCE.warn("SendFileCommand", "failMessage: upload file failed");

        if (this.rowId != -1L) {
            Logger.INSTANCE.debug("SendFileCommand", "failMessage: setting message (rowId: " + this.rowId + ") to error");
            session.dataStore.updateMessageState(rowId, ChatMessage.MessageState.ERROR);
        }

        Conversation conversation = session.conversationStore.getConversation(this.conversationId);

        // Only a queued conversation is closed; conversations in other states are left alone.
        if (conversation != null && conversation.getState() == ConversationState.QUEUED) {
            Logger.INSTANCE.debug("SendFileCommand", "failMessage: conversation " + conversation.getConversationId() + " is queued. Close it");
            ConversationData conversationData = new ConversationData();
            conversationData.conversationId = "TEMP_CONVERSATION";
            conversationData.brandId = brandId;
            conversationData.targetId = conversationId;
            session.conversationStore.closeConversation(conversationData, false).execute();
        }

        Dialog dialog = session.dialogStore.getActiveDialog();
        if (dialog != null && dialog.getState() == DialogState.QUEUED) {
            ConversationData conversationData = new ConversationData();
            conversationData.conversationId = "TEMP_CONVERSATION";
            conversationData.brandId = brandId;
            conversationData.targetId = conversationId;
            session.dialogStore.updateClosedDialog(conversationData, dialog, false).execute();
        }
    }

    // Returns the current dialog ID, or the temporary one when a new dialog has to be created.
    private String resolveDialogId() {
        // For example, an OPEN dialog with ID d1 returns d1, while no dialog or a CLOSE dialog
        // returns TEMP_DIALOG.
        String dialogId = "TEMP_DIALOG";
        Dialog dialog = session.dialogStore.getActiveDialog();
        this.consumerId = session.userRepository.getConsumerId(this.conversationId);
        if (dialog == null) {
            Logger.INSTANCE.info("SendFileCommand", "updateMessageWithCurrentDialog: creating new temp dialog and conversation, there is no open one.");
            // Only records the current time as the conversation and dialog time; unlike the CLOSE
            // case, nothing is published.
            createTempDialog();
        } else {
            switch (dialog.getState()) {
                case CLOSE:
                    Logger.INSTANCE.info("SendFileCommand", "updateMessageWithCurrentDialog: creating new temp dialog and conversation, they are closed.");
                    // A closed dialog gets a fresh conversation that is created, saved and
                    // published, and the message stays under TEMP_DIALOG.
                    CreateConversationRequest conversation = createAndSaveConversation();
                    publishConversation(conversation);
                    break;

                default:
                    dialogId = dialog.getDialogId();
                    Logger.INSTANCE.info("SendFileCommand", "updateMessageWithCurrentDialog: getting current dialog ID: " + dialogId + ", state: " + dialog.getState());
                    break;
            }
        }
        return dialogId;
    }

    private void saveConversationTime(long creationDate) {
        session.conversationStore.setConversationTime(conversationId, brandId, creationDate);
    }

    private void createTempDialog() {
        long creationDate = com.evdedex.infra.utils.TimeUtils.INSTANCE.getCurrentTimeMillis();
        saveConversationTime(creationDate);
        updateDialogTime(creationDate);
    }

    private void updateDialogTime(long creationDate) {
        session.dialogStore.setDialogTime(conversationId, brandId, creationDate);
    }

    /**
     * The request is built first, then the conversation and dialog are marked PENDING, and only
     * then is it sent. As a result the stores already read PENDING when the request goes out.
     */
    private void createConversation(String oldConversationId, String oldDialogId, long creationDate) {
        Logger.INSTANCE.info("SendFileCommand", "Sending request to create new conversation. conversation id = " + oldConversationId);

        CreateConversationRequest request = createTemporaryDialog(oldConversationId, oldDialogId, creationDate);

        session.conversationStore.updateConversationState(conversationId, oldConversationId, ConversationState.PENDING);
        session.dialogStore.updateDialogState(oldDialogId, DialogState.PENDING);

        SocketManager.getInstance().send(request);
    }

    /**
     * Uses rowId, so it is meant to run after the insert callback. listener.onComplete fires from
     * onDialogUpdated once the database write reports its result.
     */
    public void updateMessageDialogId() {
        Logger.INSTANCE.info("SendFileCommand", "update Message dialog ID");
        String dialogId = resolveDialogId();

        Logger.INSTANCE.info("SendFileCommand", "update Message dialog ID - updating file message: " + rowId + " with new dialog id = " + dialogId);
        DatabaseCommand command = session.dataStore.setMessageDialogId(rowId, dialogId);
        command.setResultCallback((DatabaseCommand.ResultCallback<Void>) (result -> onDialogUpdated(result)));
        command.execute();
    }

    /**
     * Parameter names don't match the fields: the first becomes fileName, the second fileType and
     * the third the base64 payload. For example, mimeType image/png and filePath abc give
     * data:image/png;base64,abc.
     */
    public void setFileInfo(String dataUrl, String url, String filePath) {
        this.fileName = dataUrl;
        this.fileType = url;
        this.dataUrl = "data:" + mimeType + ";base64," + filePath;
    }

    @Override
    protected void addMessageToDbAndSend(String dialogId, MaskedMessage message) {
        // A fresh event ID on every call. buildChatMessage reads it, so it must be set before the
        // row is built.
        eventId = EventIds.newEventId();
        Logger.INSTANCE.debug("SendFileCommand", "addMessageToDBAndSend, createNewChatMessage, ContentType: " + mimeType);
        // insert chat message to db
        ChatMessage chatMessage = buildChatMessage(dialogId, message);
        // The row's content type is the mimeType from the constructor, not contentType.
        chatMessage.setContentType(mimeType);

        DatabaseCommand command = session.dataStore.addMessage(chatMessage, true);
        final MaskedMessage finalMessage = message;
        // rowId is set only inside this callback, through onMessageInserted.
        command.setResultCallback((DatabaseCommand.ResultCallback<Long>) insertedRowId -> onMessageInserted(insertedRowId));
        command.execute();

        if (this.message.isMasked()) {

            // Masked messages also get a system message right after the consumer's message.
            ChatMessage maskNoticeMessage = new ChatMessage(chatMessage.getOriginatorId(), finalMessage.getMaskNotice(), chatMessage.getTimestamp() + 1, chatMessage.getDialogId(), EventIds.newEventId(),
                    ChatMessage.MessageType.SYSTEM_MASKED, ChatMessage.MessageState.RECEIVED, -3, ContentType.text_plain.getMimeType(), EncryptionVersion.NONE);

            // The notice is stored with the same dialog ID and a timestamp one millisecond later.
            // It has no result callback, so no file record or listener call follows it.
            DatabaseCommand command2 = session.dataStore.addMessage(maskNoticeMessage, true);
            command2.execute();
        }
    }

    private void onMessageInserted(Long insertedRowId) {
        if (insertedRowId == -1L) {
            // Message was updated and not inserted
            Logger.INSTANCE.debug("SendFileCommand", "onResult: message was updated on DB (and not inserted). No need to add the file to DB");
            return;
        }

        Logger.INSTANCE.debug("SendFileCommand", "addMessageToDBAndSend,  MessagingChatMessage was added. row id: " + insertedRowId + ". Adding fileMessage to db.");

        // insert FileMessage to db
        app.conversation.ChatMessage fileMessage = new app.conversation.ChatMessage(this.thumbnailPath, this.contentType,
                this.localPath, null, insertedRowId);

        // The file record holds thumbnailPath, contentType and localPath and is tied to the chat
        // row. Its ID is then written back onto the row, so each points to the other.
        long fileId = MessagingManager.getInstance().getSdk().stateManager.addFileMessage(insertedRowId, fileMessage).getData();
        // The only place rowId is set, after the file record exists.
        this.rowId = insertedRowId;

        Logger.INSTANCE.debug("SendFileCommand", "addMessageToDBAndSend, fileMessage was added to db. Thumbnail path: " + this.thumbnailPath + ", local file path: " + this.localPath);

        session.dataStore.setMessageFileId(insertedRowId, fileId).getData();

        // onProgress receives both the chat row ID and the file ID.
        if (listener != null) {
            listener.onProgress(rowId, fileId);
        }
    }

    private void onDialogUpdated(Void result) {
        Logger.INSTANCE.info("SendFileCommand", "Finished updating file message ( dialog ID and new time ) ");
        if (listener != null) listener.onComplete();
    }

    /**
     * Targets rowId, which is still -1 before the insert callback.
     */
    private void markFailed() {
        Logger.INSTANCE.info("SendFileCommand", "Changing message state to Error.");
        session.dataStore.updateMessageState(rowId, ChatMessage.MessageState.ERROR);
    }

    /**
     * Targets rowId, which is still -1 before the insert callback.
     */
    private void markPending() {
        Logger.INSTANCE.info("SendFileCommand", "Changing message state to pending.. waiting to be send...");
        session.dataStore.updateMessageState(rowId, ChatMessage.MessageState.PENDING);
    }

    public void setListener(FileCommandListener listener) {
        this.listener = listener;
    }

    /**
     * Both values are kept until the next call; publishSentMessage reads them at send time.
     */
    public void setCustomFlow(boolean customFlow, FlowInfo flowInfo) {
        this.customFlow = customFlow;
        this.flowInfo = flowInfo;
    }

    /**
     * onProgress fires after the chat row and file record are stored, and onComplete after
     * updateMessageDialogId's database write.
     */
    public interface FileCommandListener {
        void onProgress(long rowId, long fileId);

        void onComplete();
    }
}
