/*
 * Adds one extracted link to text content, while the inherited toJson still publishes only the
 * text.
 */
package app.conversation.messages.content;

/**
 * A text message with a link in it; the first link found.
 */
public class UrlMessage extends TextMessage {
    private final String url;

    public UrlMessage(String text, String url) {
        super(text);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
