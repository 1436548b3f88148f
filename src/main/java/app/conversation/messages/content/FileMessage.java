/*
 * Holds a stored file's path, type, caption and preview. It is built either from values or from a
 * received JSON object, and writes the same four keys back out as the event's message object.
 */
package app.conversation.messages.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file kept on the file service: its path there, type, name and a base64 preview.
 */
public class FileMessage extends MessageContent {
    private final String relativePath;
    private final String fileType;
    private final String caption;
    private final String preview;

    public FileMessage(String relativePath, String fileType, String caption, String preview) {
        this.relativePath = relativePath;
        this.fileType = fileType;
        this.caption = caption;
        this.preview = preview;
    }

    /**
     * A missing key does not throw here, because optString gives a default for each field.
     */
    public FileMessage(JSONObject json) {
        this(json.optString("relativePath"), json.optString("fileType"), json.optString("caption"), json.optString("preview"));
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getFileType() {
        return fileType;
    }

    public String getCaption() {
        return caption;
    }

    public String getPreview() {
        return preview;
    }

    /**
     * Writes the same keys that the JSON constructor reads, so a round trip keeps all four fields.
     */
    @Override
    public Object toJson() throws JSONException {
        return new JSONObject().put("relativePath", relativePath).put("fileType", fileType)
                .put("caption", caption).put("preview", preview);
    }
}
