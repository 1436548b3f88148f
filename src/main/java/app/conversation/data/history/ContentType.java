/*
 * Maps the mime types of content events to constants and back. Its helper methods test for the
 * constants that the event parser handles specially.
 */
package app.conversation.data.history;

public enum ContentType {
    text_html("text/html"),
    text_plain("text/plain"),
    text_structured_content("text/structured-content"),
    hosted_file("hosted/file"),
    application_json("application/json"),
    forms_secure_invitation("forms/secure-invitation"),
    forms_secure_submission("forms/secure-submission")
    ;


    private String mimeType;

    ContentType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Compares the value ignoring case against each constant's mime type, so "TEXT/PLAIN" gives
     * text_plain. Null or an unmatched value throws IllegalArgumentException, which
     * ConversationEvent turns into an EventException.
     */
    public static ContentType fromMimeType(String mimeType) {
        if (mimeType != null) {
            for (ContentType ct : ContentType.values()) {
                if (mimeType.equalsIgnoreCase(ct.mimeType)) {
                    return ct;
                }
            }
        }
        throw new IllegalArgumentException("No constant with text " + mimeType + " found");
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isHostedFile() {
        return this == ContentType.hosted_file;
    }

    public boolean isFormsSecureInvitation() {
        return this == ContentType.forms_secure_invitation;
    }

    public boolean isFormsSecureSubmission() {
        return this == ContentType.forms_secure_submission;
    }

    public boolean isTextPlain() {
        return this == ContentType.text_plain;
    }
}
