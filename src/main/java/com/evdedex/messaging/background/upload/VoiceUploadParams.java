/*
 * Fixes an upload's file type to VOICE and adds the dialog id, passing every other value straight
 * to UploadTaskParams.
 */
package com.evdedex.messaging.background.upload;

import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.messaging.background.filesharing.FileType;
import com.evdedex.messaging.background.FileTransferManager;

import app.conversation.data.TemporaryFileUrl;

/**
 * A voice message's upload: VoiceUploadTask reads the recording at the file path itself. The
 * dialog is the one that was active when the recording was sent.
 */
public class VoiceUploadParams extends UploadTaskParams {
    private final String dialogId;

    public VoiceUploadParams(int taskId, String brandId, String targetId, String filePath, String mimeType, MaskedMessage message,
                             String caption, TemporaryFileUrl uploadUrl, FileTransferManager.UploadListener callback, String dialogId) {
        // The type argument is fixed, so every VoiceUploadParams reports FileType.VOICE and the
        // extension m4a, whatever the file path ends in.
        super(taskId, FileType.VOICE, brandId, targetId, filePath, mimeType, message, caption, uploadUrl, callback);
        this.dialogId = dialogId;
    }

    public String getDialogId() {
        return dialogId;
    }
}
