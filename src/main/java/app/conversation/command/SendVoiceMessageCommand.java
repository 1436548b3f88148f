/*
 * Sends a recorded voice clip as a file message. It uses the MIME type given at construction both
 * for the base64 data URL and for the voice message type on every message.
 */
package app.conversation.command;

import app.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;

public class SendVoiceMessageCommand extends SendFileCommand{

    private String voiceMimeType;

    public SendVoiceMessageCommand(MessagingController session,
                                   String conversationId,
                                   String brandId,
                                   String fileName,
                                   String fileUri,
                                   String thumbUri,
                                   String thumbnailUrl,
                                   com.evdedex.infra.utils.MaskedMessage cm,
                                   String mimeType) {
        super(session, conversationId, brandId, fileName, fileUri, thumbUri, thumbnailUrl, cm);
        this.voiceMimeType = mimeType;
    }

    @Override
    public void setFileInfo(String fileName, String fileDuration, String base64Data) {
        super.setFileInfo(fileName, fileDuration, base64Data);
        dataUrl = "data:" + voiceMimeType + ";base64," + base64Data;
    }

    @Override
    protected ChatMessage.MessageType getContentType(com.evdedex.infra.utils.MaskedMessage message) {
        return ChatMessage.MessageType.CONSUMER_VOICE;
    }

}
