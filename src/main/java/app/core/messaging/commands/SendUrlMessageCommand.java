package app.core.messaging.commands;

import com.evdedex.infra.utils.a0;

import app.messaging.MessagingController;

import org.json.JSONObject;

/**
 * Sends again a stored URL message that failed. Its stored text is the message_with_url JSON, so
 * the text sent is the original message kept in it.
 */
public class SendUrlMessageCommand extends SendChatMessageCommand {

    public SendUrlMessageCommand(MessagingController controller, String eventId, String targetId, String brandId, a0 message) {
        super(controller, eventId, targetId, brandId, message);
        JSONObject urlMessage = toJson(message.a()).optJSONObject("message_with_url");
        if (urlMessage != null) {
            message.f(urlMessage.optString("original_message", message.c()));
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
