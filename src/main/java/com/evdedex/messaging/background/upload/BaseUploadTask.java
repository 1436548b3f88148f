/*
 * Takes one file message from storage to sending. runCommand configures the send command and has
 * it store the message. The command reports the stored rows through onProgress, which marks the
 * file UPLOADING and PUTs the bytes asynchronously. A successful response marks the file COMPLETED
 * and asks the command for the dialog id, and onComplete then executes the send and reports
 * success. Every failure, whether building the request, in transport or a non-2xx status, goes
 * through failed. The row ids set in onProgress are read later on OkHttp's callback thread.
 */
package com.evdedex.messaging.background.upload;

import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.log.Logger;

import app.conversation.command.SendFileCommand;
import app.conversation.data.TemporaryFileUrl;
import app.messaging.MessagingController;
import app.messaging.MessagingManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One file's upload and message. runCommand has the command store the message (QUEUED, with its
 * files row); the file's bytes then go to the temporary URL the server gave (a PUT on the brand's
 * file service), and the message is sent once they are there. A failed upload marks the message
 * failed (SendFileCommand.failMessage). The params' callback hears the end.
 */
public abstract class BaseUploadTask implements SendFileCommand.FileCommandListener {
    private static final String TAG = "BaseUploadTask";
    /** How long an upload may take, in seconds. */
    public static final int DEFAULT_TTL_SECONDS = 120;
    /**
     * One shared base client. Each upload derives its own client from it with newBuilder to set a
     * per-call timeout, and the derived client shares the base client's connection pool and
     * dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    protected byte[] fileBytes;
    protected SendFileCommand sendMessageCommand;
    /** The event the uploaded message answers, if any. */
    protected String relatedEventId;
    private final Integer taskTtl;
    private volatile long messageRowId = -1;
    private long fileRowId = -1;

    /** taskTtl: the seconds the upload may take, null for no limit. */
    protected BaseUploadTask(Integer taskTtl) {
        this.taskTtl = taskTtl;
    }

    protected abstract byte[] getFileBytes();

    public abstract int getTaskId();

    /** The base64 preview image the message is sent with. */
    public abstract String getPreviewImage();

    protected abstract UploadTaskParams getParams();

    /** The row of the message being uploaded, -1 until it is stored. */
    public long getMessageRowId() {
        return messageRowId;
    }

    /**
     * sendMessageCommand must be assigned before this runs. The listener is set before
     * addMessageToDB so the command can report the stored rows back through onProgress.
     */
    protected void runCommand() {
        UploadTaskParams params = getParams();
        sendMessageCommand.setListener(this);
        sendMessageCommand.setFileInfo(params.getFileType().getExtension(), params.getCaption(), getPreviewImage());
        sendMessageCommand.addMessageToDB();
    }

    /** The message is stored: its file goes up. */
    @Override
    public void onProgress(long rowId, long fileId) {
        messageRowId = rowId;
        fileRowId = fileId;
        MessagingController controller = MessagingManager.getInstance().getSdk();
        controller.stateManager.updateFile(fileId, FilesTable.FileLoadStatus.UPLOADING, null, null);
        UploadTaskParams params = getParams();
        TemporaryFileUrl url = params.getUploadUrl();
        Request request;
        try {
            // An unusable service URL makes Request.Builder.url throw IllegalArgumentException,
            // which is caught and routed to failed. When the MIME type is null or MediaType.parse
            // rejects it, the body goes out without a content type.
            request = new Request.Builder().url(controller.getFileTransferManager().getFileServiceUrl(params.getBrandId(), url))
                    .put(RequestBody.create(getFileBytes(), params.getMimeType() != null ? MediaType.parse(params.getMimeType()) : null))
                    .build();
        } catch (IllegalArgumentException e) {
            failed(e);
            return;
        }
        // A null taskTtl becomes 0, which OkHttp treats as no call timeout. For example, a TTL of
        // DEFAULT_TTL_SECONDS (120) caps the whole call, from connecting through the body, at two
        // minutes.
        client.newBuilder().callTimeout(taskTtl != null ? taskTtl : 0, TimeUnit.SECONDS).build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read, so the response is closed at once to free the
                // connection. The status code stays readable after closing.
                response.close();
                if (!response.isSuccessful()) {
                    failed(new IOException("upload refused, response code: " + response.code()));
                    return;
                }
                Logger.INSTANCE.debug(TAG, "Uploaded file of message row " + messageRowId + " to " + url.relativePath);
                controller.stateManager.updateFile(fileRowId, FilesTable.FileLoadStatus.COMPLETED, url.relativePath, null);
                sendMessageCommand.updateMessageDialogId();
            }
        });
    }

    /** The uploaded message has its dialog: it is sent. */
    @Override
    public void onComplete() {
        sendMessageCommand.execute();
        getParams().getCallback().onDoneUpload();
    }

    /**
     * For network outcomes this runs on OkHttp's callback thread, so the callback's onFailedUpload
     * is not on the main thread.
     */
    private void failed(Exception e) {
        Logger.INSTANCE.warn(TAG, "Upload of message row " + messageRowId + " failed", e);
        MessagingManager.getInstance().getSdk().stateManager.updateFile(fileRowId, FilesTable.FileLoadStatus.FAILED, null, null);
        sendMessageCommand.failMessage();
        getParams().getCallback().onFailedUpload(e);
    }
}
