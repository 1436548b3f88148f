/*
 * Sends an image file. It uses the superclass flow unchanged except for the chat row type, which
 * depends on whether the message is masked.
 */
package app.conversation.command;

import app.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;
import com.evdedex.infra.utils.MaskedMessage;

public class SendImageCommand extends SendFileCommand
{

    /**
     * Passes every argument through to the superclass in the same order.
     */
    public SendImageCommand(MessagingController controller, String brandId, String conversationId, String sourcePath, String thumbnailPath, String filePath, String s3Url, MaskedMessage message)
    {
        super(controller, brandId, conversationId, sourcePath, thumbnailPath, filePath, s3Url, message);
    }

    @Override
    protected ChatMessage.MessageType getContentType(MaskedMessage message)
    {
        // When message.isMasked() is true the type is CONSUMER_IMAGE_MASKED, and addMessageToDbAndSend
        // adds a SYSTEM_MASKED row too.
        return message.isMasked() ? ChatMessage.MessageType.CONSUMER_IMAGE_MASKED : ChatMessage.MessageType.CONSUMER_IMAGE;
    }
}
