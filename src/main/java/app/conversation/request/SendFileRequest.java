/*
 * Specializes the message send for a hosted file: the format is switched to hosted_file in the
 * constructor, and setFileContent fills the inherited content field that the parent's getBody
 * publishes, so it must be called before the body is built.
 */
package app.conversation.request;

import app.messaging.MessagingController;
import app.conversation.data.history.ContentType;
import app.conversation.messages.content.FileMessage;

public class SendFileRequest extends SendMessageRequest{


    public SendFileRequest(MessagingController controller, String eventId, String conversationId, String baseUrl, String dialogId, String senderName) {
        super(controller, eventId, conversationId, baseUrl, dialogId, senderName);
        setContentFormat(ContentType.hosted_file);
    }

    @Override
    protected String getName() {
        return "SendFileRequest";
    }

    public void setFileContent(String url, String mimeType, String fileName, String thumbnail) {
        content = new FileMessage(url, mimeType, fileName, thumbnail);
    }

}
