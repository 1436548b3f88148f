/*
 * Each start reads the action, file type and ids from its intent and hands them to the file
 * transfer manager with a listener. That start ends only when the listener hears the result.
 * Because each start is ended by its own startId, several transfers can run at once.
 * stopSelf(startId) stops the service only when that id is the latest start, so a newer pending
 * start keeps it running.
 */
package com.evdedex.messaging.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.log.Logger;
import com.evdedex.messaging.background.filesharing.FileType;

import app.messaging.MessagingManager;

/**
 * Runs file uploads (action 1), downloads (2) and re-uploads (3) in a service, from the extras
 * MessagingController puts on the intent, through the SDK's file transfer manager. Each start
 * stops once its action ended; a failure is told with a long toast.
 */
public class BackgroundActionsService extends Service {
    private static final String TAG = "BackgroundActionsService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FileTransferManager files = MessagingManager.getInstance().getSdk().getFileTransferManager();
        // The file type travels as its enum ordinal. When the extra is missing, it falls back to
        // UNKNOWN's ordinal.
        FileType fileType = FileType.values()[intent.getIntExtra("extra_file_type", FileType.UNKNOWN.ordinal())];
        String brandId = intent.getStringExtra("service_extra_brand_id");
        String targetId = intent.getStringExtra("service_extra_target_id");
        // One listener serves both action 1 and action 3, because both end in an upload that
        // reports the same failure message.
        FileTransferManager.UploadListener uploaded = new FileTransferManager.UploadListener() {
            @Override
            public void onDoneUpload() {
                stopSelf(startId);
            }

            @Override
            public void onFailedUpload(Throwable e) {
                failed(startId, com.evdedex.infra.R.string.file_upload_failed, e);
            }
        };
        // A missing action type gives the default 0. Any value other than 1, 2 or 3 ends this
        // start at once, so the service does not stay running for nothing.
        switch (intent.getIntExtra("extra_action_type", 0)) {
            case 1:
                files.startUpload(fileType, brandId, targetId, intent.getStringExtra("service_extra_file_uri"),
                        intent.getStringExtra("service_extra_file_caption"),
                        intent.getBooleanExtra("service_extra_image_from_camera", false), uploaded);
                break;
            case 2:
                files.startDownload(fileType, brandId, targetId, intent.getStringExtra("service_extra_file_uri"),
                        intent.getLongExtra("service_extra_message_row_id", -1), intent.getLongExtra("service_extra_file_row_id", -1),
                        intent.getStringExtra("extra_conversation_id"), new FileTransferManager.DownloadListener() {
                            @Override
                            public void onFailedDownload(Throwable e) {
                                failed(startId, com.evdedex.infra.R.string.file_download_failed, e);
                            }

                            @Override
                            public void onDoneDownload() {
                                stopSelf(startId);
                            }
                        });
                break;
            case 3:
                files.reUpload(fileType, brandId, targetId, intent.getStringExtra("service_extra_message"),
                        intent.getStringExtra("service_extra_event_id"), intent.getLongExtra("extra_original_message_time", -1),
                        intent.getLongExtra("service_extra_file_row_id", -1), uploaded);
                break;
            default:
                stopSelf(startId);
        }
        // With START_NOT_STICKY, a killed process does not bring the service back with a null
        // intent. It starts again only when a new start arrives.
        return START_NOT_STICKY;
    }

    private void failed(int startId, int message, Throwable e) {
        Logger.INSTANCE.debug(TAG, "File action failed", e);
        // Posting to the main handler lets the Toast be shown on a looper thread, since the
        // listeners may be called from worker threads. The start is stopped only after the toast
        // has been shown.
        SdkComponents.instance.getMainHandler().post(() -> {
            Toast.makeText(SdkComponents.instance.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            stopSelf(startId);
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is only ever started.
        return null;
    }
}
