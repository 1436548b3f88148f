package com.evdedex.messaging.background.upload;

import android.graphics.BitmapFactory;
import android.webkit.MimeTypeMap;

import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.messaging.MessagingDrawables;
import com.evdedex.infra.utils.ImageUtils;
import com.evdedex.infra.utils.ResourcesProvider;
import com.evdedex.messaging.background.upload.BaseUploadTask;
import com.evdedex.messaging.background.upload.VoiceUploadParams;

import app.messaging.MessagingManager;
import app.conversation.command.SendVoiceMessageCommand;
import app.sdk.messaging.exception.UploadTaskException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A {@link BaseUploadTask} implementation that reads the voice file
 * into a byte array and sends a voice message for it.
 */
public class VoiceUploadTask extends BaseUploadTask {

    protected VoiceUploadParams params;
    private String encodedImage;
    protected String mimeType;

    /**
     * Reads the whole file, loads the preview and mime type, then sends at once. If reading fails,
     * the constructor throws UploadTaskException and nothing is sent. Subclasses see startUpload called before
     * their own constructor body runs.
     */
    public VoiceUploadTask(VoiceUploadParams params, Integer taskTtl) throws UploadTaskException {
        super(taskTtl);
        if (params == null) {
            throw new UploadTaskException("Params is null");
        }

        this.params = params;

        // Read file into byte array
        File file = new File(this.params.getFilePath());
        // A missing file reports length 0. Opening it then throws FileNotFoundException, which is
        // handled by the catch below.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
            // Assigned only after a read without exception; on failure fileBytes keeps its
            // inherited value.
            fileBytes = bytes;
        } catch (IOException e) {
            Logger.INSTANCE.error("UploadVoiceTask", ErrorCode.ERR_000000B2, "UploadVoiceTask: cannot extract file byteArray. Aborting upload file", e);
            throw new UploadTaskException("Cannot read the voice file " + params.getFilePath());
        }

        // Must come before startUpload, because the command takes mimeType and it would still be
        // null otherwise.
        loadUploadMetadata();
        // The upload URL is null here, and the file path is passed in the encodedImage slot. The
        // loaded preview is exposed only through getPreviewImage.
        startUpload(null, params.getFilePath());
    }

    /**
     * Loads the encoded preview image and the mime type of the upload.
     */
    private void loadUploadMetadata() {
        this.encodedImage = ImageUtils.encodeBitmap(BitmapFactory.decodeResource(ResourcesProvider.getResources(), MessagingDrawables.voiceMessagePreview));
        // The mime type is looked up for the png extension of the preview image, not for the voice
        // file.
        this.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("png");
    }

    /**
     * Creates the command that sends the voice message and runs it.
     */
    protected void startUpload(String uploadUrl, String encodedImage) {
        // Overridden by UploadParamsTask. It may run while the object is still being constructed,
        // so it must rely only on params and mimeType.
        sendMessageCommand = new SendVoiceMessageCommand(MessagingManager.getInstance().getSdk(), params.getBrandId(),
                params.getTargetId(),
                params.getMimeType(),
                uploadUrl,
                encodedImage,
                params.getFileType().getExtension(),
                params.getMessage(),
                mimeType);
        runCommand();
    }

    /**
     * Return byte array file
     */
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
        return encodedImage;
    }

    @Override
    protected VoiceUploadParams getParams() {
        return params;
    }
}
