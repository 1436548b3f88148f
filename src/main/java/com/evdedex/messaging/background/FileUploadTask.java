/*
 * The constructor fixes the order of setup: it stores the params, takes the file bytes, encodes
 * the preview, builds the command and finally calls runCommand. Subclasses only supply
 * encodeBytes. The overridden getters hand the stored params, bytes and preview to the base task.
 */
package com.evdedex.messaging.background;

import com.evdedex.messaging.background.filesharing.FileType;
import com.evdedex.messaging.background.upload.BaseUploadTask;
import com.evdedex.messaging.background.upload.UploadTaskParams;

import app.conversation.command.QueuedSendCommand;
import app.conversation.command.QueuedSendTimedCommand;
import app.conversation.command.SendDocumentCommand;
import app.conversation.command.SendFileCommand;
import app.conversation.command.SendImageCommand;
import app.messaging.MessagingController;
import app.messaging.MessagingManager;

/**
 * Uploads a file from the bytes its params carry, with its preview image encoded by encodeBytes,
 * and sends it: an image or a document as a new message or, for a file sent again, as its failed
 * message under the same event id (an image through QueuedSendTimedCommand, any other file
 * through QueuedSendCommand). It starts once built.
 */
public abstract class FileUploadTask extends BaseUploadTask {
    private final UploadTaskParams params;
    private final String previewImage;

    protected FileUploadTask(UploadTaskParams params) {
        super(DEFAULT_TTL_SECONDS);
        this.params = params;
        fileBytes = params.getFileBytes();
        // encodeBytes runs inside this constructor, before a subclass's own fields are assigned,
        // so an implementation must not rely on them. A missing preview gives an empty string,
        // never null.
        previewImage = params.getPreviewBytes() != null ? encodeBytes(params.getPreviewBytes()) : "";
        // The command is built after params is stored, because createCommand reads it. It is built
        // before runCommand is called, because runCommand needs it.
        sendMessageCommand = createCommand(MessagingManager.getInstance().getSdk());
        runCommand();
    }

    protected abstract String encodeBytes(byte[] bytes);

    private SendFileCommand createCommand(MessagingController controller) {
        // Only the IMAGE category takes the image commands. Every other category, voice included,
        // is sent as a document.
        boolean image = params.getFileType().getCategory() == FileType.Category.IMAGE;
        String extension = params.getFileType().getExtension();
        // A resend command also receives the file row id from the params, while a new message's
        // command does not.
        if (params.getEventId() == null) {
            return image
                    ? new SendImageCommand(controller, params.getTargetId(), params.getBrandId(), params.getMimeType(),
                    params.getThumbnailPath(), params.getFilePath(), extension, params.getMessage())
                    : new SendDocumentCommand(controller, params.getTargetId(), params.getBrandId(), params.getMimeType(),
                    params.getThumbnailPath(), params.getFilePath(), extension, params.getMessage(), params.getMimeType());
        }
        return image
                ? new QueuedSendTimedCommand(controller, params.getTargetId(), params.getBrandId(), params.getMimeType(),
                params.getThumbnailPath(), params.getFilePath(), extension, params.getEventId(), params.getMessage(), params.getFileRowId())
                : new QueuedSendCommand(controller, params.getTargetId(), params.getBrandId(), params.getMimeType(),
                params.getThumbnailPath(), params.getFilePath(), extension, params.getMessage(), params.getMimeType(),
                params.getEventId(), params.getFileRowId());
    }

    @Override
    protected byte[] getFileBytes() {
        return fileBytes;
    }

    @Override
    public int getTaskId() {
        return params.getTaskId();
    }

    @Override
    public String getPreviewImage() {
        return previewImage;
    }

    @Override
    protected UploadTaskParams getParams() {
        return params;
    }
}
