/*
 * Carries everything an upload task needs. The required values are final and set in the
 * constructor. The file bytes, the preview and the resend data are optional and are added
 * afterwards through setFile and setResent, which return this so they can be chained after new.
 * Nothing is validated here, so nulls are stored exactly as given.
 */
package com.evdedex.messaging.background.upload;

import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.messaging.background.filesharing.FileType;
import com.evdedex.messaging.background.FileTransferManager;

import app.conversation.data.TemporaryFileUrl;

/**
 * What an upload task uploads and sends: the brand and target, the file (its type, MIME type and
 * local copy; its bytes and preview image when the task does not read them itself), the message
 * it goes with and its caption as sent, and the temporary URL the server gave for the upload. A
 * file sent again also has its message's event id and its files row. The callback hears the end.
 */
public class UploadTaskParams {
    private final int taskId;
    private final FileType fileType;
    private final String brandId;
    private final String targetId;
    private final String filePath;
    private final String mimeType;
    private final MaskedMessage message;
    private final String caption;
    private final TemporaryFileUrl uploadUrl;
    private final FileTransferManager.UploadListener callback;
    /**
     * These stay null until setFile is called. The arrays are stored as given, not copied, so
     * later changes by the caller show through the getters.
     */
    private byte[] fileBytes;
    private byte[] previewBytes;
    private String thumbnailPath;
    private String eventId;
    /**
     * -1 means there is no existing files row, which is a new message. setResent replaces it with
     * the row of the message being sent again.
     */
    private long fileRowId = -1;

    public UploadTaskParams(int taskId, FileType fileType, String brandId, String targetId, String filePath, String mimeType,
                            MaskedMessage message, String caption, TemporaryFileUrl uploadUrl, FileTransferManager.UploadListener callback) {
        this.taskId = taskId;
        this.fileType = fileType;
        this.brandId = brandId;
        this.targetId = targetId;
        this.filePath = filePath;
        this.mimeType = mimeType;
        this.message = message;
        this.caption = caption;
        this.uploadUrl = uploadUrl;
        this.callback = callback;
    }

    /** The file's bytes, its preview image's bytes and the preview's local copy (null for none). */
    public UploadTaskParams setFile(byte[] fileBytes, byte[] previewBytes, String thumbnailPath) {
        this.fileBytes = fileBytes;
        this.previewBytes = previewBytes;
        this.thumbnailPath = thumbnailPath;
        return this;
    }

    /** The file is sent again: its failed message's event id and its files row. */
    public UploadTaskParams setResent(String eventId, long fileRowId) {
        this.eventId = eventId;
        this.fileRowId = fileRowId;
        return this;
    }

    public int getTaskId() {
        return taskId;
    }

    public FileType getFileType() {
        return fileType;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public MaskedMessage getMessage() {
        return message;
    }

    public String getCaption() {
        return caption;
    }

    public TemporaryFileUrl getUploadUrl() {
        return uploadUrl;
    }

    public FileTransferManager.UploadListener getCallback() {
        return callback;
    }

    public byte[] getFileBytes() {
        return fileBytes;
    }

    public byte[] getPreviewBytes() {
        return previewBytes;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    /** The event id of the message sent again, null for a new message. */
    public String getEventId() {
        return eventId;
    }

    public long getFileRowId() {
        return fileRowId;
    }
}
