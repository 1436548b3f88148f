/*
 * Builds the body of a publish request from an event's parts, and parses the answer into its
 * status code and sequence. Optional parts (content, sender name, metadata) are left out of the
 * JSON when null. The nested Response and Result use defaults when answer fields are missing.
 */
package app.api.request;

import org.json.JSONException;
import org.json.JSONObject;

import app.conversation.data.history.ContentType;
import app.conversation.data.history.JsonArrayHolder;
import app.conversation.messages.content.MessageContent;

/**
 * Publishes one event to a dialog: its type, the content with its MIME type, the event id, and
 * the metadata of the delivery status it answers.
 */
public class PublishEventRequest extends JsonRequest {

    public enum EventType {
        ContentEvent,
        AcceptStatusEvent,
        ChatStateEvent,
        RichContentEvent
    }

    private final String dialogId;
    private final String senderName;
    private final MessageContent content;
    private final EventType eventType;
    private final ContentType contentType;
    private final String eventId;
    private final JsonArrayHolder metadata;

    public PublishEventRequest(String dialogId, String senderName, MessageContent content, EventType eventType,
                               ContentType contentType, String eventId, JsonArrayHolder metadata) {
        this.dialogId = dialogId;
        this.senderName = senderName;
        this.content = content;
        this.eventType = eventType;
        this.contentType = contentType;
        this.eventId = eventId;
        this.metadata = metadata;
    }

    @Override
    protected String getType() {
        return "ms.PublishEvent";
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // The event always carries its type's constant name and the MIME type of its content type.
        JSONObject event = new JSONObject().put("type", eventType.name()).put("contentType", contentType.getMimeType());
        // Without content the event has no message key, and toJson is never called on null.
        if (content != null) {
            event.put("message", content.toJson());
        }
        JSONObject body = new JSONObject().put("dialogId", dialogId).put("event", event).put("eventId", eventId);
        // The sender name goes under originatorMetadata.name only when it is given.
        if (senderName != null) {
            body.put("originatorMetadata", new JSONObject().put("name", senderName));
        }
        if (metadata != null) {
            // The holder's array is sent as it is, under metadata.
            body.put("metadata", metadata.getArray());
        }
        return body;
    }

    /** The answer: the sequence the event got in its dialog. */
    public static class Response {
        public final int statusCode;
        private final Result result;

        public Response(JSONObject json) {
            // A missing code counts as 200.
            statusCode = json.optInt("code", 200);
            result = new Result(json.optJSONObject("body"));
        }

        public Result getResult() {
            return result;
        }
    }

    public static class Result {
        public final int sequence;

        Result(JSONObject body) {
            // -1 means no sequence: either there is no body, or the body has no sequence.
            sequence = body == null ? -1 : body.optInt("sequence", -1);
        }
    }
}
