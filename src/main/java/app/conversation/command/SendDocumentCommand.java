/*
 * Sends a document file. The chat row always gets type CONSUMER_DOCUMENT, whether or not the
 * message is masked. The data URL is rebuilt with the document's own MIME type instead of the one
 * the superclass holds.
 */
package app.conversation.command;

import app.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;
import com.evdedex.infra.utils.MaskedMessage;

public class SendDocumentCommand extends SendFileCommand {

    /**
     * Read only by setFileInfo, when it rebuilds the data URL after the superclass has set it.
     */
    private String documentMimeType;

    public SendDocumentCommand(MessagingController controller, String brandId, String conversationId, String sourcePath, String thumbnailPath, String fileName,
                               String s3Url, MaskedMessage message, String documentMimeType) {
        super(controller, brandId, conversationId, sourcePath, thumbnailPath, fileName, s3Url, message);
        this.documentMimeType = documentMimeType;
    }

    @Override
    public void setFileInfo(String dataUrl, String url, String filePath) {
        super.setFileInfo(dataUrl, url, filePath);
        // Replaces the superclass data URL so it carries documentMimeType. E.g. documentMimeType
        // "application/pdf" and filePath "QUJD" give "data:application/pdf;base64,QUJD".
        super.dataUrl = "data:" + documentMimeType + ";base64," + filePath;
    }

    @Override
    protected ChatMessage.MessageType getContentType(MaskedMessage message) {
        // The type is the same for masked and unmasked messages, unlike the image command.
        return ChatMessage.MessageType.CONSUMER_DOCUMENT;
    }
}
