/*
 * startUpload and reUpload read the bytes on an SdkTasks worker. upload then asks the messaging
 * socket for a temporary upload URL, and when the URL arrives it starts an upload task that sends
 * the message. startDownload asks for a download URL, fetches it with OkHttp, saves the bytes and
 * records the path and status on the file row. Running uploads stay in a map by task id until
 * their listener is told, so getInProgressUploadMessageRowIds can list them.
 */
package com.evdedex.messaging.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.infra.utils.SdkTasks;
import com.evdedex.messaging.background.filesharing.FileType;
import com.evdedex.messaging.background.upload.BaseUploadTask;
import com.evdedex.messaging.background.upload.ByteArrayUploadTask;
import com.evdedex.messaging.background.upload.UploadTaskParams;
import com.evdedex.messaging.background.upload.VoiceUploadParams;
import com.evdedex.messaging.background.upload.VoiceUploadTask;

import app.conversation.ChatMessage;
import app.conversation.Dialog;
import app.conversation.data.FileUrlCallback;
import app.conversation.data.TemporaryFileUrl;
import app.conversation.request.FileUrlRequest;
import app.messaging.MessagingController;
import app.sdk.messaging.exception.UploadTaskException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves the consumer's files in-process (without BackgroundActionsService): uploads, downloads,
 * re-uploads and the clean-up of older files. The files are kept on the device in the app's
 * "evdedex_files" folder (a voice message's name starts with VOICE); the brand's file service is
 * reached through the temporary URLs the messaging server gives (FileUrlRequest).
 */
public class FileTransferManager {
    private static final String TAG = "FileTransfer";
    /** The longest side of an image's preview, in pixels. */
    private static final int PREVIEW_SIZE = 200;
    /**
     * One client is shared by all instances, so downloads reuse its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final MessagingController controller;
    private final Context context;
    private final AtomicInteger lastTaskId = new AtomicInteger();
    /**
     * The map is concurrent because entries are added in the URL callback and removed in the
     * upload's listener, which need not run on the same thread.
     */
    private final Map<Integer, BaseUploadTask> uploads = new ConcurrentHashMap<>();

    public FileTransferManager(MessagingController controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    /** Hears the end of an upload. */
    public interface UploadListener {
        void onDoneUpload();

        void onFailedUpload(Throwable e);
    }

    /** Hears the end of a download. */
    public interface DownloadListener {
        void onFailedDownload(Throwable e);

        void onDoneDownload();
    }

    /** Uploads a file the consumer picked (or took with the camera) and sends it as a file message. */
    public void startUpload(FileType fileType, String brandId, String targetId, String fileUri, String caption,
                            boolean imageFromCamera, UploadListener callback) {
        // Reading and saving the file runs on a worker, not the caller's thread. A failure there
        // is passed to the callback instead of being thrown.
        SdkTasks.execute(() -> {
            try {
                byte[] bytes = read(fileUri);
                // The picked file is first copied into the SDK's folder, and the copy's path is
                // what gets uploaded. A null event id and row -1 mark this as a new message.
                upload(fileType, brandId, targetId, save(fileType, bytes), bytes, caption, null, -1, callback);
            } catch (IOException | JSONException e) {
                callback.onFailedUpload(e);
            }
        });
    }

    /** Downloads a received file to the device and stores its local path on the file row. */
    public void startDownload(FileType fileType, String brandId, String targetId, String fileUri, long messageRowId,
                              long fileRowId, String conversationId, DownloadListener callback) {
        // The row is marked DOWNLOADING before the URL request. Every failure below then goes
        // through downloadFailed, which moves the row to FAILED.
        controller.stateManager.updateFile(fileRowId, FilesTable.FileLoadStatus.DOWNLOADING, null, null);
        try {
            requestUrl(brandId, "ms.GenerateURLForDownloadFile", new JSONObject().put("relativePath", fileUri), new FileUrlCallback() {
                @Override
                public void onFileUrl(TemporaryFileUrl temporaryUrl) {
                    Request request = new Request.Builder().url(getFileServiceUrl(brandId, temporaryUrl)).build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            downloadFailed(fileRowId, e, callback);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            // Try-with-resources closes the body even when the status is not
                            // successful. A non-2xx code or a missing body becomes an IOException
                            // and is handled like a network failure.
                            try (ResponseBody body = response.body()) {
                                if (!response.isSuccessful() || body == null) {
                                    throw new IOException("download refused, response code: " + response.code());
                                }
                                String path = save(fileType, body.bytes());
                                // The row is set to COMPLETED with its local path only after the
                                // bytes are saved. If saving fails, the catch sets the row to
                                // FAILED instead.
                                controller.stateManager.updateFile(fileRowId, FilesTable.FileLoadStatus.COMPLETED, null, path);
                                Logger.INSTANCE.debug(TAG, "Downloaded file row " + fileRowId + " of message row " + messageRowId);
                                callback.onDoneDownload();
                            } catch (IOException e) {
                                downloadFailed(fileRowId, e, callback);
                            }
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    downloadFailed(fileRowId, new IOException(error), callback);
                }
            });
        } catch (JSONException e) {
            downloadFailed(fileRowId, e, callback);
        }
    }

    /**
     * Uploads again a file message that failed, keeping its event id. The row
     * is the failed message's (MessagingController hands it on as the file row id): its file's
     * local copy is uploaded.
     */
    public void reUpload(FileType fileType, String brandId, String targetId, String message, String eventId,
                         long originalMessageTime, long messageRowId, UploadListener callback) {
        SdkTasks.execute(() -> {
            try {
                // The given id is a message row. Its file row id is looked up first, and that file
                // row gives the stored local path.
                long fileRowId = controller.stateManager.getFileRowId(messageRowId).getData();
                ChatMessage file = controller.stateManager.getFile(fileRowId).getData();
                if (file == null || file.getFilePath() == null) {
                    throw new IOException("no stored file for message row " + messageRowId);
                }
                // The stored copy is uploaded as it is, with no new copy saved. The message text
                // becomes the caption, and the event id and file row id make this a resend.
                upload(fileType, brandId, targetId, file.getFilePath(), read(file.getFilePath()), message, eventId, fileRowId, callback);
            } catch (IOException | JSONException e) {
                callback.onFailedUpload(e);
            }
        });
    }

    /** Deletes the local files of the brand's older messages of one type, keeping the newest limit. */
    public void removeOlderFiles(String brandId, int messageType, int limit) {
        // The state manager clears the rows and returns their file paths. The files are deleted
        // only in its success callback. A delete that fails is logged, and the loop moves on to
        // the next path.
        controller.stateManager.clearOlderFiles(brandId, messageType, limit).setSuccessCallback(paths -> {
            for (String path : paths) {
                if (!new File(path).delete()) {
                    Logger.INSTANCE.warn(TAG, "Could not delete " + path);
                }
            }
        }).execute();
    }

    /** The message row ids of the uploads in progress, comma separated. */
    public String getInProgressUploadMessageRowIds() {
        StringBuilder rowIds = new StringBuilder();
        for (BaseUploadTask task : uploads.values()) {
            // Tasks with message row -1 are skipped. Tasks on rows 12 and 15 give "12,15", and no
            // tasks give an empty string.
            if (task.getMessageRowId() != -1) {
                rowIds.append(rowIds.length() > 0 ? "," : "").append(task.getMessageRowId());
            }
        }
        return rowIds.toString();
    }

    /** The URL of the file service that the temporary URL opens. */
    public String getFileServiceUrl(String brandId, TemporaryFileUrl temporaryUrl) {
        return "https://" + controller.brandManager.getServiceUrl(brandId, "swift") + temporaryUrl.relativePath
                + "?temp_url_sig=" + temporaryUrl.queryParams.tempUrl + "&temp_url_expires=" + temporaryUrl.queryParams.expireTime;
    }

    /** Keeps a received file's preview (a data URL or bare base64 image) on the device; its path, null for none. */
    public String savePreview(String preview) {
        if (TextUtils.isEmpty(preview)) {
            return null;
        }
        try {
            // Only the part after the first comma is decoded, which drops a data URL's header.
            // With no comma, indexOf gives -1, so the whole string is decoded. Bad base64 throws
            // IllegalArgumentException and, like a failed write, gives null.
            return write(Base64.decode(preview.substring(preview.indexOf(',') + 1), Base64.DEFAULT), "preview_", "img");
        } catch (IllegalArgumentException | IOException e) {
            Logger.INSTANCE.warn(TAG, "Bad file preview", e);
            return null;
        }
    }

    /**
     * Asks for an upload URL for the file, then starts its task: a voice message's VoiceUploadTask,
     * or a ByteArrayUploadTask with the file's bytes and an image's preview.
     */
    private void upload(FileType fileType, String brandId, String targetId, String path, byte[] bytes, String caption,
                        String eventId, long fileRowId, UploadListener callback) throws IOException, JSONException {
        // The MIME type is taken from the extension. It is null for an extension that MimeTypeMap
        // does not know.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType.getExtension());
        byte[] preview = fileType.getCategory() == FileType.Category.IMAGE ? preview(bytes, mimeType) : null;
        // The preview is written to disk before the URL request, so its path can be handed to the
        // task. preview stays null for files that are not images and for images that cannot be
        // decoded.
        String thumbnailPath = preview != null ? write(preview, "preview_", "img") : null;
        JSONObject request = new JSONObject().put("fileSize", bytes.length).put("fileType", fileType.getExtension());
        requestUrl(brandId, "ms.GenerateURLForUploadFile", request, new FileUrlCallback() {
            @Override
            public void onFileUrl(TemporaryFileUrl temporaryUrl) {
                // The message's text is its caption, what it sends is the file's path.
                MaskedMessage message = controller.getAccountInfo(brandId, caption != null ? caption : "");
                String sentCaption = message.getSentText();
                message.setSentText(temporaryUrl.relativePath);
                int taskId = lastTaskId.incrementAndGet();
                // This wrapper removes the task from uploads before passing the result on, on
                // success and on failure alike, so the task drops out of
                // getInProgressUploadMessageRowIds.
                UploadListener done = new UploadListener() {
                    @Override
                    public void onDoneUpload() {
                        uploads.remove(taskId);
                        callback.onDoneUpload();
                    }

                    @Override
                    public void onFailedUpload(Throwable e) {
                        uploads.remove(taskId);
                        callback.onFailedUpload(e);
                    }
                };
                try {
                    Dialog dialog = controller.dialogStore.getActiveDialog();
                    // VoiceUploadTask is used only for a new voice message. A resent voice file
                    // has an event id and goes through ByteArrayUploadTask like any other file.
                    // The voice task gets the active dialog's id, or null when no dialog is
                    // active.
                    uploads.put(taskId, fileType == FileType.VOICE && eventId == null
                            ? new VoiceUploadTask(new VoiceUploadParams(taskId, brandId, targetId, path, mimeType, message, sentCaption,
                            temporaryUrl, done, dialog != null ? dialog.getDialogId() : null), BaseUploadTask.DEFAULT_TTL_SECONDS)
                            : new ByteArrayUploadTask(new UploadTaskParams(taskId, fileType, brandId, targetId, path, mimeType, message,
                            sentCaption, temporaryUrl, done).setFile(bytes, preview, thumbnailPath).setResent(eventId, fileRowId)));
                } catch (UploadTaskException e) {
                    done.onFailedUpload(e);
                }
            }

            @Override
            public void onError(String error) {
                callback.onFailedUpload(new IOException(error));
            }
        });
    }

    private void requestUrl(String brandId, String type, JSONObject body, FileUrlCallback callback) {
        // The request goes over the shared socket to the brand's connection URL. The answer
        // arrives later in the callback, not as a return value.
        com.evdedex.infra.network.socket.SocketManager.getInstance().send(new FileUrlRequest(controller.brandManager.getConnectionUrl(brandId), type, body, callback));
    }

    private void downloadFailed(long fileRowId, Exception e, DownloadListener callback) {
        Logger.INSTANCE.warn(TAG, "Download of file row " + fileRowId + " failed", e);
        controller.stateManager.updateFile(fileRowId, FilesTable.FileLoadStatus.FAILED, null, null);
        callback.onFailedDownload(e);
    }

    /** The image scaled down to its preview, PNG for a PNG and JPEG otherwise; null when it is no image. */
    private static byte[] preview(byte[] bytes, String mimeType) {
        // The first pass decodes only the bounds, so the size is learned without loading the whole
        // image.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The sample size is the longest side divided by PREVIEW_SIZE, and at least 1. A 1000x800
        // image gives 1000/200 = 5, which the decoder rounds down to the power of two 4, for a
        // 250x200 bitmap. A 150x100 image gives 0, so the floor of 1 keeps it full size. If the
        // bounds pass failed, the sides are -1 and the sample size is 1.
        options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / PREVIEW_SIZE);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // Bytes the decoder cannot read give null here, and the upload then carries no preview.
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress("image/png".equals(mimeType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** The bytes of a content URI, or of a file path. */
    private byte[] read(String fileUri) throws IOException {
        Uri uri = Uri.parse(fileUri);
        // A URI with no scheme, or with the file scheme, is opened as a plain path. Any other
        // scheme, such as content, goes through the content resolver, which can return null.
        try (InputStream in = uri.getScheme() == null || "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath()) : context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot open " + fileUri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    /** Keeps the file's bytes as the SDK's own copy; gives its path. */
    private String save(FileType fileType, byte[] bytes) throws IOException {
        return write(bytes, fileType == FileType.VOICE ? "VOICE_" : "", fileType.getExtension());
    }

    private String write(byte[] bytes, String prefix, String extension) throws IOException {
        File folder = new File(context.getFilesDir(), "evdedex_files");
        // The folder is created on first use. If mkdirs fails and the folder is still not a
        // directory, an IOException is thrown.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        // A random UUID keeps each name unique, giving for example VOICE_<uuid>.<extension> for a
        // voice file or preview_<uuid>.img for a preview.
        File file = new File(folder, prefix + UUID.randomUUID() + "." + extension);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file.getPath();
    }
}
