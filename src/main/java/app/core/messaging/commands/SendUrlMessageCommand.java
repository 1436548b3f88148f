/*
 * Unwraps the stored JSON before the resend, so the parent command publishes plain text.
 */
package app.core.messaging.commands;

import com.evdedex.infra.utils.MaskedMessage;

import app.messaging.MessagingController;

import org.json.JSONObject;

/**
 * Sends again a stored URL message that failed. Its stored text is the message_with_url JSON, so
 * the text sent is the original message kept in it.
 */
public class SendUrlMessageCommand extends SendChatMessageCommand {

    public SendUrlMessageCommand(MessagingController controller, String eventId, String targetId, String brandId, MaskedMessage message) {
        super(controller, eventId, targetId, brandId, message);
        // Stored text that is not JSON becomes an empty object, so no message_with_url is found
        // and the sent text stays as it was.
        JSONObject urlMessage = toJson(message.getText()).optJSONObject("message_with_url");
        if (urlMessage != null) {
            // Without an original_message key, the current sent text is kept.
            message.setSentText(urlMessage.optString("original_message", message.getSentText()));
        }
    }

    private static JSONObject toJson(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
