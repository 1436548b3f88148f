/*
 * Adds to a voice upload the id of the event the message answers and the metadata array sent with
 * it. Both are fixed at construction. Every other value passes unchanged to VoiceUploadParams,
 * which fixes the file type to VOICE, so this class only adds the two read-only values on top of
 * it.
 */
package com.evdedex.messaging.background.upload;

import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.messaging.background.FileTransferManager;

import app.conversation.data.TemporaryFileUrl;
import app.conversation.data.history.JsonArrayHolder;

/**
 * A voice message that answers another event: that event's id, and the metadata sent with the
 * message.
 */
public class ExtendedVoiceUploadParams extends VoiceUploadParams {
    private final String relatedEventId;
    private final JsonArrayHolder metadata;

    public ExtendedVoiceUploadParams(int taskId, String brandId, String targetId, String filePath, String mimeType, MaskedMessage message,
                                     String caption, TemporaryFileUrl uploadUrl, FileTransferManager.UploadListener callback, String dialogId,
                                     String relatedEventId, JsonArrayHolder metadata) {
        super(taskId, brandId, targetId, filePath, mimeType, message, caption, uploadUrl, callback, dialogId);
        this.relatedEventId = relatedEventId;
        this.metadata = metadata;
    }

    public String getRelatedEventId() {
        return relatedEventId;
    }

    public JsonArrayHolder getMetadata() {
        return metadata;
    }
}
