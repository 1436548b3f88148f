/*
 * A document send that is queued instead of inserted. Rather than adding a new row, it marks the
 * existing row for its event id as QUEUED, looks up that row's id and reports it with the wait
 * time to the listener.
 */
package app.conversation.command;

import com.evdedex.infra.database.DatabaseCommand;

import app.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;

public class QueuedSendCommand extends SendDocumentCommand {
    private long waitTime;


    public QueuedSendCommand(MessagingController session,
                             String conversationId,
                             String brandId,
                             String fileId,
                             String fileUri,
                             String thumbUri,
                             String thumbnailUrl,
                             com.evdedex.infra.utils.MaskedMessage cm,
                             String type,
                             String eventId,
                             long waitTime) {

        super(session, conversationId, brandId, fileId, fileUri, thumbUri, thumbnailUrl, cm, type);
        this.waitTime = waitTime;
        // Assigned after the super constructor, so the event id is present before
        // addMessageToDbAndSend runs.
        this.eventId = eventId;
    }

    /**
     * The row id is stored for later use before the listener, if any, receives it together with
     * waitTime.
     */
    private void onMessageInserted(Long id) {
        rowId  = id;
        if (listener != null) listener.onProgress(rowId, waitTime);
    }

    /**
     * Both parameters are ignored; the row is found only by eventId. No send request is made by
     * this override.
     */
    @Override
    protected void addMessageToDbAndSend(String conversationId, com.evdedex.infra.utils.MaskedMessage message) {
        session.dataStore.updateMessageState(eventId, ChatMessage.MessageState.QUEUED);

        DatabaseCommand command = session.dataStore.getMessageRowId(eventId);
        command.setResultCallback((DatabaseCommand.ResultCallback<Long>) id -> onMessageInserted(id));
        command.execute();
    }
}
