/*
 * Binds a chat bubble that shows a shared file as a preview image or a document icon, with an
 * optional caption and a loading or error state. bindFileMessage first maps the file extension to
 * an icon through resolveFileType. It then picks a preview URL, an image URL or the document icon,
 * and hands the load status to the FileMessageController built in the constructor. restoreState
 * rebuilds the same picture from values that controller restores from a Bundle. resolveFileType
 * has to run before either image setter, because both read the hasKnownFileType and iconResId
 * fields it writes.
 */
package com.evdedex.infra.messaging_ui.viewholder;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.messaging_ui.DrawableResources;
import com.evdedex.infra.messaging_ui.IdResources;
import com.evdedex.infra.messaging_ui.StringResources;
import com.evdedex.infra.message.Message;
import com.evdedex.infra.utils.ImageLoader;
import com.evdedex.messaging.background.filesharing.FileType;
import com.squareup.picasso.RequestCreator;

import app.messaging.MessagingManager;
import app.sdk.messaging.model.ChatMessage;
import app.sharing.FileSharingUtils;

import java.io.File;

/**
 * View holder for representing received/sent file messages
 */
public class FileMessageViewHolder extends MessageViewHolder {

    private static final String TAG = "AmsConsumerFileViewHolder";
    private ImageView previewImage;
    protected ImageView iconImage;
    private RelativeLayout clickableContainer;

    /**
     * Drawable id that resolveFileType picks for a document type. A later call with a non-document
     * type leaves it unchanged, so the image setters also check hasKnownFileType before using it.
     */
    private int iconResId;
    /**
     * True only when the last resolved extension is a document type. It decides between drawing
     * iconResId and loading the file itself as an image.
     */
    private boolean hasKnownFileType;

    protected FileMessageController fileController;
    protected ChatMessage.MessageType viewType;

    public FileMessageViewHolder(View itemView, ChatMessage.MessageType viewType) {
        super(itemView, viewType);
        previewImage = itemView.findViewById(IdResources.image);
        iconImage = itemView.findViewById(IdResources.icon);
        clickableContainer = itemView.findViewById(IdResources.file_container);
        this.viewType = viewType;
        // The controller's load callbacks switch the icon view: hidden after success, shown with
        // the error drawable after failure, and shown with a spinner while loading. They reach the
        // controller through the fileController field, which is assigned only after the
        // controller's constructor returns.
        fileController = new FileMessageController(itemView,viewType){
            @Override
            protected void onLoadCompleted() {
                fileController.stopLoading();
                fileController.iconView.setVisibility(View.INVISIBLE);
            }

            @Override
            protected void onLoadFailed() {
                fileController.stopLoading();
                fileController.iconView.setVisibility(View.VISIBLE);
                fileController.iconView.setImageResource(DrawableResources.ic_file_error);
            }

            @Override
            protected void onLoadStarted() {
                fileController.iconView.setVisibility(View.VISIBLE);
                fileController.startLoading();
            }
        };
    }

    @Override
    protected int getViewType(Message message2, ChatMessage.MessageType viewType) {

        // The view type comes from the SDK singleton. It is looked up by the message's event and
        // dialog ids plus the controller's session id, and the holder's own type is passed along.
        return MessagingManager.getInstance().getSdk().getFileViewType(message2.getEventId(),
                message2.getDialogId(),
                fileController.sessionId,
                viewType);
    }

    @Override
    public void bindText(String text, boolean isHistory) {
        super.bindText(text, isHistory);
        // A file may arrive without a caption, and GONE then removes the caption row from the
        // layout instead of leaving blank space.
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }

    public FileMessageController getFileController(){
        return fileController;
    }

    private void resolveFileType(String fileType) {
        // Lowercasing lets an upper-case and a lower-case extension map to the same type. A null
        // fileType throws here.
        FileType type = FileType.fromExtension(fileType.toLowerCase());

        // Only document types get an icon. PDF, DOCX, PPTX and XLSX each get their own drawable,
        // and any other document type gets the generic file icon.
        if (FileSharingUtils.isDocument(type)) {
            hasKnownFileType = true;
            switch (type) {
                case PDF:
                    iconResId = DrawableResources.pdfIcon;
                    break;

                case DOCX:
                    iconResId = DrawableResources.docxIcon;
                    break;

                case PPTX:
                    iconResId = DrawableResources.pptxIcon;
                    break;

                case XLSX:
                    iconResId =DrawableResources.xlsxIcon;
                    break;

                default:
                    iconResId = DrawableResources.defaultFileIcon;
                    break;
            }
        } else {
            // iconResId keeps its old value, and the false flag alone makes the setters load the
            // file instead.
            hasKnownFileType = false;
        }
    }

    private void setMessageImage(Uri imagePath) {
        // Any exception in this block, for example from a null Uri reaching getPath, is logged
        // under ERR_00000112 and not rethrown.
        try {
            Resources resources = iconImage.getContext().getResources();
            Resources.Theme theme = iconImage.getContext().getTheme();
            // The vector placeholder is built with the view's theme and shows while the image
            // request is in flight.
            VectorDrawableCompat placeholder = VectorDrawableCompat.create(resources, DrawableResources.imagePlaceholder, theme);

            // For a document, the static icon replaces the preview. Otherwise the Uri's path is
            // loaded as a local file, cropped to fill the view, with the generic file icon on
            // error.
            if (hasKnownFileType && iconResId != 0) {
                previewImage.setImageResource(iconResId);
            } else {
                RequestCreator request = ImageLoader.with(itemView.getContext())
                        .load(new File(imagePath.getPath()));
                request.error(DrawableResources.defaultFileIcon);
                request.placeholder(placeholder);
                request.centerCrop();
                request.fit();
                request.into(previewImage);
            }
        } catch (Exception e) {
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000112, "Failed to set message image: ", e);
        }
    }

    /**
     * Makes the same choice as setMessageImage, but with no placeholder and no exception guard.
     * restoreState uses it when both a preview URL and a file type were saved.
     */
    private void setMessageImageNoPlaceholder(Uri imagePath) {
        if (hasKnownFileType && iconResId != 0) {
            previewImage.setImageResource(iconResId);
        } else {
            Logger.INSTANCE.debug(TAG, "At setMessageImageNoPlaceholder: " + hasKnownFileType + " " + iconResId);
            RequestCreator request = ImageLoader.with(itemView.getContext())
                    .load(new File(imagePath.getPath()));
            request.error(DrawableResources.defaultFileIcon);
            request.noPlaceholder();
            request.centerCrop();
            request.fit();
            request.into(previewImage);
        }
    }

    /**
     * The preview and its container both get the listener. Either view may be absent from the
     * inflated layout, so each is null-checked.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        if (previewImage != null) {
            previewImage.setOnClickListener(clickListener);
        }

        if (clickableContainer != null) {
            clickableContainer.setOnClickListener(clickListener);
        }
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        if (previewImage != null) {
            previewImage.setOnLongClickListener(longClickListener);
        }

        if (clickableContainer != null) {
            clickableContainer.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * The type is resolved first because every branch below reads hasKnownFileType. A preview URL
     * wins and reports through updatePreviewStatus. Otherwise an image URL or a document type
     * reports the caller's status through updateStatus. Example: both URLs empty and a
     * non-document type force PREVIEW_ERROR and show the generic file icon.
     */
    public void bindFileMessage(String previewUrl, String imageUrl, final FilesTable.FileLoadStatus status, final String fileType) {
        resolveFileType(fileType);
        if (!TextUtils.isEmpty(previewUrl)) {
            setMessageImage(Uri.parse(previewUrl));
            fileController.updatePreviewStatus(status);
            return;
        }
        if (!TextUtils.isEmpty(imageUrl) || hasKnownFileType) {
            // With a document type and no image URL, the Uri passed is null. It is not read as
            // long as iconResId is set, because the icon is drawn instead.
            setMessageImage(TextUtils.isEmpty(imageUrl) ? null : Uri.parse(imageUrl));
            fileController.updateStatus(status);
        }else if (TextUtils.isEmpty(imageUrl)) {
            fileController.updateStatus(FilesTable.FileLoadStatus.PREVIEW_ERROR);
            previewImage.setImageResource(DrawableResources.defaultFileIcon);
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState, Message message2) {
        // The controller restores its own fields first, and the preview URL, file type and image
        // URL read below come from it.
        super.restoreState(savedInstanceState, message2);

        fileController.restoreState(savedInstanceState);

        Logger.INSTANCE.debug(TAG, "File type: " + fileController.fileType);

        // A saved preview needs its file type to choose between the icon and a file load. Without
        // both, a saved image URL is loaded with a placeholder, and with neither the preview image
        // is not touched.
        if (!TextUtils.isEmpty(fileController.previewUrl) && !TextUtils.isEmpty(fileController.fileType)) {
            resolveFileType(fileController.fileType);
            setMessageImageNoPlaceholder(Uri.parse(fileController.previewUrl));
        } else if (!TextUtils.isEmpty(fileController.imageUrl)) {
            setMessageImage(Uri.parse(fileController.imageUrl));
        }
    }

    @Override
    public void recycle() {
        super.recycle();
        // Clears the old image so that a reused row does not show the previous message's file
        // while the new one binds.
        previewImage.setImageDrawable(null);
    }

    @Override
    public void updateContentDescription() {
        Context context = getContext();
        if (context != null) {
            String type = context.getResources().getString(StringResources.consumer_label);
            // Only CONSUMER_DOCUMENT is announced as a document, and every other view type is
            // announced as an image.
            String file = viewType == ChatMessage.MessageType.CONSUMER_DOCUMENT ? context.getResources().getString(StringResources.document) : context.getResources().getString(StringResources.image);

            String message = type + ", " + file + ": " + textView.getText().toString() + ", " + timestamp + " " + timeView.getText().toString();
            setAccessibilityLabel(message);
            previewImage.setContentDescription(file);
        }
    }
}
