/*
 * Voice-message command that attaches a metadata array to the outgoing request. The constructor
 * hands the upload details to SendVoiceMessageCommand along with the voice file extension, then
 * stores the metadata. When the base class builds the request through createMessage, this override
 * attaches the metadata as delivery-status info.
 */
package app.sdk.messaging.command;

import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.messaging.background.filesharing.FileType;

import app.conversation.command.SendVoiceMessageCommand;
import app.conversation.data.history.JsonArrayHolder;
import app.conversation.request.SendMessageRequest;
import app.messaging.MessagingController;

/**
 * A voice message that answers another event (relatedEventId, with the ids of the voice's own
 * event and dialog as the task knew them): the metadata naming that event is sent with it.
 */
public class SendExtendedVoiceMessageCommand extends SendVoiceMessageCommand {

    public SendExtendedVoiceMessageCommand(MessagingController controller, String brandId, String targetId, MaskedMessage message,
                                           String uploadUrl, String encodedImage, String eventId, String dialogId,
                                           String relatedEventId, String mimeType, JsonArrayHolder metadata) {
        super(controller, brandId, targetId, mimeType, uploadUrl, encodedImage, FileType.VOICE.getExtension(), message, mimeType);
        // Stored after the base constructor returns; createMessage reads it when the request is
        // built.
        this.metadata = metadata;
    }

    @Override
    protected SendMessageRequest createMessage(MessagingController controller, String eventId, String conversationId,
                                               String brandId, String dialogId, String consumerId) {
        SendMessageRequest request = super.createMessage(controller, eventId, conversationId, brandId, dialogId, consumerId);
        // The request keeps everything the base class filled in; only the delivery-status info is
        // added, and a null holder is passed on unchanged.
        request.setDeliveryStatusInfo(metadata);
        return request;
    }
}
