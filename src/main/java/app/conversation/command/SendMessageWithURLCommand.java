/*
 * Sends a message carrying a link preview. Before the row is stored, the message text is replaced
 * with a JSON object that wraps the original text together with the URL, title, description, image
 * and site name. Storing and sending follow the base flow, with a URL message type. A masked
 * message also gets the masked-notice row. Unlike the base class, this path does not copy metadata
 * onto the row.
 */
package app.conversation.command;

import com.evdedex.infra.database.DatabaseCommand;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.utils.EventIds;
import com.evdedex.infra.utils.EncryptionVersion;

import app.conversation.data.types.DialogState;
import app.conversation.data.history.ContentType;
import app.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;
import app.conversation.Dialog;
import app.conversation.request.SendMessageRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageWithURLCommand extends SendMessageCommand {
    private static final String TAG = "SendMessageWithURLCommand";

    private String description;
    private String title;
    private String originalUrl;
    private String imageUrl;
    private String siteNameUrl;

    public SendMessageWithURLCommand(MessagingController session,
                                     String conversationId,
                                     String brandId,
                                     com.evdedex.infra.utils.MaskedMessage message,
                                     String originalUrl,
                                     String title,
                                     String description,
                                     String imageUrl,
                                     String siteNameUrl) {
        super(session, conversationId, brandId, message);

        this.brandId = brandId;
        this.conversationId = conversationId;
        this.message = message;
        this.description = description;
        this.title = title;
        this.originalUrl = originalUrl;
        this.imageUrl = imageUrl;
        this.siteNameUrl = siteNameUrl;
    }

    /**
     * Same role as the base class's private handler: once the row is inserted, the active dialog's
     * state decides whether the message is sent or queued.
     */
    private void onMessageAdded(ChatMessage messageDB, Long row) {
        Logger.INSTANCE.info(TAG, "Send message, time: " + messageDB.getTimestamp());
        sendMessageIfDialogOpen();
    }

    // Builds the message_with_url JSON with the title, description, image and site name url
    private JSONObject buildUrlMessageJson(String originalMessage) {
        JSONObject json;
        try {
            json = new JSONObject();
            JSONObject messageWithUrlObj = new JSONObject();

            messageWithUrlObj.put("title", title);
            messageWithUrlObj.put("description", description);
            messageWithUrlObj.put("image_url", imageUrl);
            messageWithUrlObj.put("original_message", originalMessage);
            messageWithUrlObj.put("original_url_to_parse", originalUrl);
            messageWithUrlObj.put("site_name_url_to_parse", siteNameUrl);

            // Add messageWithUrl object to root json
            json.put("message_with_url", messageWithUrlObj);


        } catch (JSONException e) {
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_000000D4, "generateJSON exception", e);
            return null;
        }
        return json;
    }

    @Override
    protected void addMessageToDbAndSend(String dialogId, com.evdedex.infra.utils.MaskedMessage message) {
        // The JSON is built from message.getText() and handed to message.setText(). This step must stay ahead
        // of buildChatMessage, which reads message.getText().
        message.setText(buildUrlMessageJson(message.getText()).toString());

        // Generated after the text rewrite but before buildChatMessage, which writes it into the
        // row.
        eventId = EventIds.newEventId();
        Logger.INSTANCE.info(TAG, "addMessageWithURLToDBAndSend: mEventId = " + eventId + " conversation id = " + dialogId);
        ChatMessage dbMessage = buildChatMessage(dialogId, message);
        Logger.INSTANCE.info(TAG,"addMessageWithURLToDBAndSend: chatMessage.MessageType = " + dbMessage.getMessageType() + " MessageState() = " + dbMessage.getMessageState());
        DatabaseCommand command = session.dataStore.addMessage(dbMessage, true);
        command.setResultCallback((DatabaseCommand.ResultCallback<Long>) rowId -> onMessageAdded(dbMessage, rowId));
        command.execute();

        // Checks this.message rather than the parameter. execute passes the same object, so both
        // give the same answer.
        if(this.message.isMasked()) {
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
     * The type is always a URL type. message.isMasked() alone picks the masked variant, without the TextChecks.containsUrl
     * check the base class applies.
     */
    @Override
    protected ChatMessage buildChatMessage(String dialogId, com.evdedex.infra.utils.MaskedMessage message) {
        ChatMessage messageDB;
        if (message.isMasked()) { // Masked message
            messageDB = new ChatMessage(consumerId,
                    message.getText(),
                    System.currentTimeMillis(),
                    dialogId,
                    eventId,
                    ChatMessage.MessageType.CONSUMER_URL_MASKED,
                    ChatMessage.MessageState.PENDING,
                    EncryptionVersion.NONE);
        } else { // Regular message
            messageDB = new ChatMessage(consumerId,
                    message.getText(),
                    System.currentTimeMillis(),
                    dialogId,
                    eventId,
                    ChatMessage.MessageType.CONSUMER_URL,
                    ChatMessage.MessageState.PENDING,
                    EncryptionVersion.NONE);
        }

        return messageDB;
    }

    /**
     * Differs from the base class in two ways. A PENDING dialog gets a queued request with null
     * dialog and conversation ids, and any other state, or no active dialog, passes without a log.
     */
    @Override
    protected void sendMessageIfDialogOpen() {
        Dialog dialog = session.dialogStore.getActiveDialog();
        if (dialog != null) {
            Logger.INSTANCE.debug(TAG,"sendMessageIfDialogIsOpen: " + dialog.getState());
            if (dialog.getState() == DialogState.OPEN) {
                SendMessageRequest messageRequest = createMessage(session, eventId, conversationId, brandId, dialog.getDialogId(), dialog.getConversationId());
                publishSentMessage(dialog.getDialogId(), messageRequest);
            } else if (dialog.getState() == DialogState.PENDING) { // Queue the request on the pending dialog
                SendMessageRequest messageRequest = createMessage(session, eventId, conversationId, brandId, null, null);
                dialog.getPendingRequests().add(messageRequest);
            }
        }
    }
}
