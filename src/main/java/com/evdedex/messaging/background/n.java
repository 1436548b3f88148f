package com.evdedex.messaging.background;

import android.content.Context;

import com.evdedex.messaging.background.filesharing.FileType;

import app.messaging.MessagingController;

/**
 * Moves the consumer's files in-process (without BackgroundActionsService): uploads, downloads,
 * re-uploads and the clean-up of older files.
 */
public class n {
    private final MessagingController controller;
    private final Context context;

    public n(MessagingController controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    /** Hears the end of an upload: a() done, b(e) failed. */
    public interface h_2 {
        void a();

        void b(Throwable e);
    }

    /** Hears the end of a download: a(e) failed, b() done. */
    public interface g_2 {
        void a(Throwable e);

        void b();
    }

    /** Uploads a file the consumer picked (or took with the camera) and sends it as a file message. */
    public void l0(FileType fileType, String brandId, String targetId, String fileUri, String caption,
                   boolean imageFromCamera, h_2 callback) {
        // TODO files: read and preview the file, get an upload URL, upload it, then send it with a SendFileCommand.
        throw new UnsupportedOperationException("TODO files: upload a file");
    }

    /** Downloads a received file to the device and stores its local path on the file row. */
    public void D(FileType fileType, String brandId, String targetId, String fileUri, long messageRowId,
                  long fileRowId, String conversationId, g_2 callback) {
        // TODO files: download the hosted file, save it locally and update the files row.
        throw new UnsupportedOperationException("TODO files: download a file");
    }

    /** Uploads again a file message that failed, keeping its event id and original time. */
    public void W(FileType fileType, String brandId, String targetId, String message, String eventId,
                  long originalMessageTime, long fileRowId, h_2 callback) {
        // TODO files: re-upload the stored file of the failed message and resend it (QueuedSend* commands).
        throw new UnsupportedOperationException("TODO files: re-upload a file");
    }

    /** Deletes the local files of the brand's older messages of one type, keeping the newest limit. */
    public void Z(String brandId, int messageType, int limit) {
        // TODO files: delete the local files of the brand's messages of that type beyond the newest limit.
        throw new UnsupportedOperationException("TODO files: remove older files");
    }

    /** The message row ids of the uploads in progress, comma separated. */
    public String F() {
        // TODO files: list the message row ids of the uploads that are running.
        throw new UnsupportedOperationException("TODO files: uploads in progress");
    }
}
