/*
 * Keeps a file bubble's load state and maps each file load status onto one of three hooks that
 * subclasses implement. The paths and type are public fields that restoreState refills from a
 * saved Bundle under the KEY_ constants. startLoading and stopLoading drive the spinning icon
 * separately from the hooks, so whoever reacts to a status calls them itself.
 */
package com.evdedex.infra.messaging_ui.viewholder;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.messaging_ui.DrawableResources;
import com.evdedex.infra.messaging_ui.IdResources;
import com.evdedex.infra.ui.util.ViewUtils;

import app.sdk.messaging.model.ChatMessage;

/**
 * The load state of a file bubble: its file's and preview's paths and type, and the status icon
 * over the image (iconView), which spins while the file moves. A status calls the bubble's hooks:
 * COMPLETED onLoadCompleted, FAILED or PREVIEW_ERROR onLoadFailed, any other onLoadStarted.
 */
public abstract class FileMessageController {
    /** The bubble's state keys (restoreState). */
    public static final String KEY_PREVIEW = "file_preview", KEY_IMAGE = "file_image", KEY_TYPE = "file_type";

    public final ImageView iconView;
    public final ChatMessage.MessageType viewType;
    /** The screen's session the bubble was bound in. */
    public String sessionId;
    public String fileType;
    public String previewUrl;
    public String imageUrl;

    protected FileMessageController(View itemView, ChatMessage.MessageType viewType) {
        // The bubble's layout must contain the IdResources.icon view, since the loading calls use
        // iconView directly.
        this.iconView = itemView.findViewById(IdResources.icon);
        this.viewType = viewType;
    }

    protected abstract void onLoadCompleted();

    protected abstract void onLoadFailed();

    protected abstract void onLoadStarted();

    public void startLoading() {
        ViewUtils.startSpinning(iconView, DrawableResources.fileLoading);
    }

    public void stopLoading() {
        // This only stops the spin; the icon's drawable is not changed here.
        iconView.clearAnimation();
    }

    /** The status of the file itself. */
    public void updateStatus(FilesTable.FileLoadStatus status) {
        // Any status that is neither COMPLETED nor a failure, such as one still in progress,
        // counts as started.
        if (status == FilesTable.FileLoadStatus.COMPLETED) {
            onLoadCompleted();
        } else if (status == FilesTable.FileLoadStatus.FAILED || status == FilesTable.FileLoadStatus.PREVIEW_ERROR) {
            onLoadFailed();
        } else {
            onLoadStarted();
        }
    }

    /** The status of a file shown by its preview. */
    public void updatePreviewStatus(FilesTable.FileLoadStatus status) {
        // A preview's status maps to the same three hooks as the file's own status.
        updateStatus(status);
    }

    /** Takes the paths and type the bubble kept. */
    public void restoreState(Bundle savedInstanceState) {
        // A key missing from the bundle sets its field to null.
        previewUrl = savedInstanceState.getString(KEY_PREVIEW);
        imageUrl = savedInstanceState.getString(KEY_IMAGE);
        fileType = savedInstanceState.getString(KEY_TYPE);
    }
}
