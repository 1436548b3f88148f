package com.evdedex.messaging.background.upload;

import com.evdedex.messaging.background.FileUploadTask;
import com.evdedex.messaging.background.upload.UploadTaskParams;

import app.messaging.MessagingManager;

/**
 * A {@link FileUploadTask} implementation that receives the file
 * byte array and encodes it to a string for uploading.
 */
public class ByteArrayUploadTask extends FileUploadTask {

    public ByteArrayUploadTask(UploadTaskParams params) {
        super(params);
    }

    /**
     * Encoding is delegated to the settings store of the SDK held by the MessagingManager
     * singleton, so uploads use that store's encoding.
     */
    @Override
    protected String encodeBytes(byte[] bytes) {
        return MessagingManager.getInstance().getSdk().getSettingsStore().encode(bytes);
    }
}
