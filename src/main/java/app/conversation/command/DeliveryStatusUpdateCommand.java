/*
 * Sends a delivery status update for one or more message sequence numbers in a dialog, unless the
 * SDK lifecycle is already closed. Callers can give an explicit status, or leave it unset so
 * execute derives it from whether the message was shown. Optional metadata is attached to the
 * request before it goes out over the socket.
 */
package app.conversation.command;

import com.evdedex.infra.RequestTask;
import com.evdedex.infra.ShownMessages;
import com.evdedex.infra.log.Logger;

import app.conversation.data.types.AcceptStatus;
import app.conversation.data.history.JsonArrayHolder;
import app.messaging.MessagingManager;
import app.sdk.messaging.network.socket.requests.DeliveryStatusUpdateRequest;

import java.util.Arrays;
import java.util.List;

public class DeliveryStatusUpdateCommand implements RequestTask {
    private static final String TAG = "DeliveryStatusUpdateCommand";

    private String conversationId;
    private String dialogId;
    private String messageId;
    private String brandId;
    private JsonArrayHolder metadata;

    /**
     * Null when the list constructor is used. Once execute derives a value it is written back
     * here, so a later execute reuses that value without checking again.
     */
    private AcceptStatus status;

    private List<Integer> sequenceNumbers;

    /**
     * Arrays.asList wraps the single sequence as a fixed-size one-element list, so sequence 7
     * becomes [7].
     */
    public DeliveryStatusUpdateCommand(String brandId, String messageId, String conversationId, String dialogId, int sequence, AcceptStatus status) {
        this(brandId, messageId, conversationId, dialogId, Arrays.asList(sequence));
        this.status = status;
    }

    public DeliveryStatusUpdateCommand(String brandId, String messageId, String conversationId, String dialogId, int sequence, AcceptStatus status, JsonArrayHolder metadata) {
        this(brandId, messageId, conversationId, dialogId, sequence, status);
        this.metadata = metadata;
    }

    /**
     * Sets no status and no metadata; execute fills in the status, and the request receives null
     * metadata.
     */
    public DeliveryStatusUpdateCommand(String brandId, String messageId, String conversationId, String dialogId, List<Integer> sequences){
        this.brandId = brandId;
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.sequenceNumbers = sequences;
    }

    @Override
    public void execute() {
        // if SDK close - don't send delivery status update
        if (MessagingManager.getInstance().getSdk().getLifecycle().getState() == com.evdedex.infra.LifecycleState.CLOSE) {
            return;
        }

        // With no explicit status, the status is READ when messageId is non-null and
        // ShownMessages.getInstance().wasShown(messageId) holds, and ACCEPT otherwise.
        if (status == null) {
            if (messageId != null && ShownMessages.getInstance().wasShown(messageId)) {
                status = AcceptStatus.READ;
            } else {
                status = AcceptStatus.ACCEPT;
            }
        }

        Logger.INSTANCE.debug(TAG, String.format("Sending status update request to the agent. Sequence: %s, Status: %s", sequenceNumbers, status));
        DeliveryStatusUpdateRequest request = new DeliveryStatusUpdateRequest(brandId, conversationId, dialogId, status, sequenceNumbers);
        request.setMetadata(metadata);
        com.evdedex.infra.network.socket.SocketManager.getInstance().send(request);
    }
}
