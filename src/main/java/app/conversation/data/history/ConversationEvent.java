/*
 * Turns one event json into a typed event, where the type name decides which fields get filled.
 * Content and rich content events fill content, accept status events fill the status and sequence
 * numbers, and chat state events fill the chat state. Content events pick a message class by mime
 * type, and plain text containing a url becomes a url message. Any IllegalArgumentException raised
 * while parsing is rethrown as EventException, so callers handle one checked failure.
 */
package app.conversation.data.history;

import android.webkit.URLUtil;

import app.conversation.data.types.AcceptStatus;
import app.conversation.exceptions.EventException;
import app.conversation.messages.content.MessageContent;
import app.conversation.messages.content.FileMessage;
import app.conversation.messages.content.FormInvitation;
import app.conversation.messages.content.FormSubmission;
import app.conversation.messages.content.RichContent;
import app.conversation.messages.content.TextMessage;
import app.conversation.messages.content.UrlMessage;
import app.messaging.MessagingManager;

import com.evdedex.infra.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is an object representation of an event in the conversation.
 * <p/>
 * we need this class to map the type of event to java object that represents this event,
 *
 */

public class ConversationEvent {

    /**
     * Constant names must match the json type string exactly, because valueOf is case-sensitive.
     */
    public enum EventType {
        AcceptStatusEvent,
        ChatStateEvent,
        ContentEvent,
        RichContentEvent
    }
    public EventType type;
    // Content Type
    public String contentType;
    /**
     * Holds the raw json text of the quickReplies object, or null when the event has none.
     */
    public String quickReplies;

    // Content Event
    public MessageContent content;

    // Accept status Event
    public AcceptStatus acceptStatus;
    /**
     * Holds the sequence numbers that the accept status applies to. It is empty rather than null
     * when the list is missing.
     */
    public int[] sequenceList;

    // Chat State Event
    public com.evdedex.infra.message.ChatState chatState;

    public ConversationEvent(JSONObject json) throws EventException, JSONException {
        // An unknown type, contentType or chatState is an EventException, which the notification
        // parsers log and drop, keeping the other events of the batch.
        try {
            parse(json);
        } catch (IllegalArgumentException e) {
            throw new EventException("Bad event: " + e.getMessage());
        }
    }

    /**
     * A null json leaves every field unset instead of failing. A missing type key throws
     * JSONException.
     */
    private void parse(JSONObject json) throws EventException, JSONException {
        if (json == null) {
            Logger.INSTANCE.warn("Event", "No EVENT content!");
            return;
        }

        String t = json.getString("type");
        String status;

        // An unknown type name throws IllegalArgumentException from valueOf (see the constructor).
        type = EventType.valueOf(t);

        switch (type) {
            case ContentEvent:
                contentType = json.optString("contentType");
                // A missing or unknown mime type throws here, before any content is built.
                ContentType ct = ContentType.fromMimeType(contentType);

                // For hosted files and forms, a missing message object leaves content null, but
                // quick replies are still read.
                if (ct.isHostedFile()) {
                    JSONObject messageJson = json.optJSONObject("message");
                    if (messageJson != null) {
                        Logger.INSTANCE.debug("Event", "Event: parsing file message");
                        content = new FileMessage(messageJson);
                    }
                } else if (ct.isTextPlain()) {
                    String message = json.optString("message");
                    String[] eventUrls = extractUrls(message);
                    // When any word of the text is a valid url, the whole text is kept and only
                    // the first such word is attached, so two urls still produce one UrlMessage.
                    // Text with no url becomes a TextMessage.
                    if (eventUrls.length > 0) {
                        Logger.INSTANCE.debug("Event", "Event: parsing url message");
                        content = new UrlMessage(message, eventUrls[0]);
                    } else {
                        content = new TextMessage(json.optString("message"));
                    }
                } else if (ct.isFormsSecureInvitation()) {
                    JSONObject messageJson = json.optJSONObject("message");
                    if (messageJson != null) {
                        Logger.INSTANCE.debug("Event", "Event: parsing form invitation message");
                        content = new FormInvitation(messageJson);
                    }
                } else if (ct.isFormsSecureSubmission()) {
                    JSONObject messageJson = json.optJSONObject("message");
                    if (messageJson != null) {
                        Logger.INSTANCE.debug("Event", "Event: parsing form Submission message");
                        content = new FormSubmission(messageJson);
                    }
                } else {
                    // Constants with no branch here, such as html, structured content and json,
                    // still yield a visible placeholder text.
                    Logger.INSTANCE.warn("Event", "Event: received an unsupported message type");
                    content = new TextMessage("Message Type Not supported");
                }
                parseQuickReplies(json);
                break;
            case AcceptStatusEvent:
                status = json.optString("status");
                // Accept status names are matched exactly, and an unknown one becomes an
                // EventException that names the status.
                try {
                    acceptStatus = AcceptStatus.valueOf(status);
                } catch (IllegalArgumentException e) {
                    throw new EventException("Bad Accept Status: " + status);
                }

                JSONArray sequenceListArr = json.optJSONArray("sequenceList");

                if (sequenceListArr == null) {
                    sequenceListArr = new JSONArray();
                }
                sequenceList = new int[sequenceListArr.length()];
                for (int i = 0; i < sequenceListArr.length(); ++i) {
                    // getInt throws JSONException for a non-numeric entry, which fails the whole
                    // event.
                    sequenceList[i] = sequenceListArr.getInt(i);
                }

                break;
            case ChatStateEvent:
                // A missing chatState defaults to GONE. An unknown name throws
                // IllegalArgumentException, which the constructor converts.
                status = json.optString("chatState", "GONE");
                chatState = com.evdedex.infra.message.ChatState.valueOf(status);
                break;
            case RichContentEvent:
                // Rich content is parsed only when the sdk's typing flag is on. Otherwise the
                // event keeps its type but has null content and null quick replies.
                if (MessagingManager.getInstance().getSdk().isTypingEnabled()) {
                    Logger.INSTANCE.debug("Event", "Event: parsing RichContentEvent");
                    String rc = json.optString("content");
                    content = new RichContent(rc);
                    parseQuickReplies(json);
                } else {
                    Logger.INSTANCE.debug("Event", "Event: got RichContentEvent but was not parsed since the feature is disabled in branding");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Strips zero-width characters and turns newlines into spaces, then splits on whitespace. It
     * keeps, in order, each word that URLUtil.isValidUrl accepts. Punctuation attached to a word
     * stays part of it when the word is tested.
     */
    private String[] extractUrls(String message) {
        //remove zero-width chars
        message = message.replaceAll("\u200b", "")
                .replaceAll("\u200c", "")
                .replaceAll("\u200d", "")
                .replaceAll("\ufeff", "")
                .trim()
                .replaceAll("\n", " ");
        List<String> allMatches = new ArrayList<String>();
        String[] words = message.split("\\s+");
        for(int i=0; i < words.length; i++) {
            boolean isUrl = URLUtil.isValidUrl(words[i]);
            if(isUrl) {
                allMatches.add(words[i]);
            }
        }
        return allMatches.toArray(new String[allMatches.size()]);
    }
    private void parseQuickReplies(JSONObject json) {
        final JSONObject quickReplies = json.optJSONObject("quickReplies");
        if (quickReplies != null) {
            this.quickReplies = quickReplies.toString();
        }
    }
}
