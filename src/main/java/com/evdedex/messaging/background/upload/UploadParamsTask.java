/*
 * Sends a voice message that also carries a related event ID and metadata. The base
 * VoiceUploadTask constructor reads the file, loads the mime type and then calls the overridden
 * startUpload, which builds the extended send command and runs it.
 */
package com.evdedex.messaging.background.upload;

import com.evdedex.messaging.background.upload.ExtendedVoiceUploadParams;

import app.messaging.MessagingManager;
import app.sdk.messaging.command.SendExtendedVoiceMessageCommand;
import app.sdk.messaging.exception.UploadTaskException;

public class UploadParamsTask extends VoiceUploadTask {

    public UploadParamsTask(ExtendedVoiceUploadParams params, Integer taskTtl) throws UploadTaskException {
        super(params, taskTtl);
        relatedEventId = params.getRelatedEventId();
    }

    @Override
    protected void startUpload(String uploadUrl, String encodedImage) {
        // The base constructor calls this override before relatedEventId is assigned, so the
        // related event ID is read from params instead. In that call uploadUrl is null and
        // encodedImage holds the file path.
        sendMessageCommand = new SendExtendedVoiceMessageCommand(MessagingManager.getInstance().getSdk(), params.getBrandId(),
                params.getTargetId(),
                params.getMessage(),
                uploadUrl,
                encodedImage,
                params.getEventId(),
                params.getDialogId(),
                ((ExtendedVoiceUploadParams) params).getRelatedEventId(),
                mimeType,
                ((ExtendedVoiceUploadParams) params).getMetadata());
        runCommand();
    }
}
