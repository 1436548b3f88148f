/*
 * Holds one file of a file message, unchanged after construction: its preview, its type, its local
 * path, its path on the file service and the row id of its message.
 */
package app.conversation;

/**
 * The file of a file message, as the "files" table keeps it: its preview, type, local path,
 * path on the file service and the message row it belongs to.
 */
public class ChatMessage {
    private final String preview;
    private final String fileType;
    private final String filePath;
    private final String fileUrl;
    private final long relatedMessageRowId;

    public ChatMessage(String preview, String fileType, String filePath, String fileUrl, long relatedMessageRowId) {
        this.preview = preview;
        this.fileType = fileType;
        this.filePath = filePath;
        this.fileUrl = fileUrl;
        this.relatedMessageRowId = relatedMessageRowId;
    }

    public String getPreview() {
        return preview;
    }

    public String getFileType() {
        return fileType;
    }

    /** The file on the device. */
    public String getFilePath() {
        return filePath;
    }

    /** The file's path on the file service. */
    public String getFileUrl() {
        return fileUrl;
    }

    public long getRelatedMessageRowId() {
        return relatedMessageRowId;
    }
}
