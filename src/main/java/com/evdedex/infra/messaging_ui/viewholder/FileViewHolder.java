/*
 * Displays a file message bubble: a preview or type icon in imageView, loading and status handled
 * by a FileMessageController, and the filename as text. bindFile first sets whether the extension
 * is a document, then picks the image source. A document with its icon shows that icon; other
 * files load the full image or the preview through ImageLoader and Picasso; a row with neither url
 * shows the default icon. restoreState repeats the same choice from the values the controller
 * restored, and updateContentDescription builds the accessibility label.
 */
package com.evdedex.infra.messaging_ui.viewholder;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.message.Message;
import com.evdedex.infra.messaging_ui.DrawableResources;
import com.evdedex.infra.messaging_ui.IdResources;
import com.evdedex.infra.messaging_ui.StringResources;
import com.evdedex.infra.utils.ImageLoader;
import com.evdedex.messaging.background.filesharing.FileType;
import com.squareup.picasso.RequestCreator;

import app.sdk.messaging.model.ChatMessage;
import app.sharing.FileSharingUtils;

import java.io.File;

public class FileViewHolder extends MessageViewHolder {

    /**
     * ImageView containing the preview
     */
    public ImageView imageView;

    protected ImageView iconView;

    /**
     * Owns the loading indicator and the file status. Its anonymous subclass shows the icon view
     * while loading, hides it on success, and puts the placeholder in it on failure.
     */
    protected FileMessageController fileController;

    /**
     * The type of the sender
     */
    protected ChatMessage.MessageType senderType;

    /**
     * setFileType sets this on each bind. fileIconRes keeps the last document icon and is not
     * reset for other files, but it is only read when isDocument is true.
     */
    private boolean isDocument;
    private int fileIconRes;

    /**
     * senderType is kept so that updateContentDescription can choose the agent or customer label.
     */
    public FileViewHolder(View itemView, ChatMessage.MessageType senderType) {
        super(itemView, senderType);

        this.senderType = senderType;
        this.imageView = itemView.findViewById(IdResources.image);
        this.iconView = itemView.findViewById(IdResources.icon);
        // The overrides use the fileController field. This works because they run only after the
        // constructor has assigned it.
        fileController = new FileMessageController(itemView, senderType) {
            @Override
            protected void onLoadCompleted() {
                fileController.stopLoading();
                fileController.iconView.setVisibility(View.INVISIBLE);
            }

            @Override
            protected void onLoadFailed() {
                fileController.stopLoading();
                fileController.iconView.setVisibility(View.VISIBLE);
                fileController.iconView.setImageResource(DrawableResources.filePlaceholder);
            }

            @Override
            protected void onLoadStarted() {
                fileController.iconView.setVisibility(View.VISIBLE);
                fileController.startLoading();
            }

        };
    }

    public FileMessageController getFileController() {
        return fileController;
    }

    public void setImageClickListener(View.OnClickListener listener) {
        if (imageView != null) {
            imageView.setOnClickListener(listener);
        }
    }

    public void setImageLongClickListener(View.OnLongClickListener listener) {
        if (imageView != null) {
            imageView.setOnLongClickListener(listener);
        }
    }

    /**
     * Set the the incoming AmsMessage fields
     *
     * @param imageUrl   url for the real image
     * @param previewUrl url for the preview image
     * @param fileStatus db status of the file
     * @param extension  file extension
     */
    public void bindFile(String imageUrl, String previewUrl, FilesTable.FileLoadStatus fileStatus, String extension) {
        // The type must be set first, because both image branches read isDocument. Example: a
        // document with a full url but no preview passes Uri.EMPTY, and loadImageWithPlaceholder
        // shows the type icon without loading anything.
        setFileType(extension);
        if (!TextUtils.isEmpty(imageUrl)) {
            if (isDocument) {
                loadImageWithPlaceholder(TextUtils.isEmpty(previewUrl) ? Uri.EMPTY : Uri.parse(previewUrl));
            } else {
                loadImageNoPlaceholder(Uri.parse(imageUrl));
            }
            // With a full url the controller gets the download status; with only a preview,
            // updatePreviewStatus is used instead.
            fileController.updateStatus(fileStatus);
        } else if (!TextUtils.isEmpty(previewUrl)) {
            loadImageWithPlaceholder(Uri.parse(previewUrl));
            fileController.updatePreviewStatus(fileStatus);
        } else if (TextUtils.isEmpty(previewUrl)) {
            // Neither url is set: the preview is marked as failed and the default icon is shown.
            this.fileController.updatePreviewStatus(FilesTable.FileLoadStatus.PREVIEW_ERROR);
            this.imageView.setImageResource(DrawableResources.defaultFileIcon);
        }
    }

    private void setFileType(String extension) {
        // The extension is lower-cased before lookup, so "PDF" and "pdf" give the same type.
        FileType fileType = FileType.fromExtension(extension.toLowerCase());
        if (FileSharingUtils.isDocument(fileType)) {
            isDocument = true;
            int resId;
            switch (fileType) {
                case PDF:
                    resId = DrawableResources.pdfIcon;
                    break;
                case DOCX:
                    resId = DrawableResources.docxIcon;
                    break;
                case XLSX:
                    resId = DrawableResources.xlsxIcon;
                    break;
                case PPTX:
                    resId = DrawableResources.pptxIcon;
                    break;
                // Document types without a drawable of their own fall back to the generic file
                // icon.
                default:
                    resId = DrawableResources.defaultFileIcon;
                    break;
            }
            fileIconRes = resId;
        } else {
            isDocument = false;
        }
    }

    /**
     * Loads a file message with a placeholder
     *
     * @param fileUri resolved uriLink to displayed message
     */
    private void loadImageWithPlaceholder(Uri fileUri) {
        Resources resources = iconView.getContext().getResources();
        Resources.Theme theme = iconView.getContext().getTheme();
        VectorDrawableCompat placeholder = VectorDrawableCompat.create(resources, DrawableResources.imagePlaceholder, theme);

        // A document with a chosen icon shows it directly and ignores fileUri. Otherwise the file
        // at fileUri's path is loaded, center-cropped to fit the view, with the vector placeholder
        // shown while loading and the default icon on error.
        if (isDocument && fileIconRes != 0) {
            imageView.setImageResource(fileIconRes);
        } else {
            RequestCreator requestCreator = ImageLoader.with(itemView.getContext()).load(new File(fileUri.getPath()));
            requestCreator.error(DrawableResources.defaultFileIcon);
            requestCreator.placeholder(placeholder);
            requestCreator.centerCrop();
            requestCreator.fit();
            requestCreator.into(imageView);
        }
    }

    /**
     * Loads image without placeholder
     *
     * @param fileUri uri link to image preview
     */
    private void loadImageNoPlaceholder(Uri fileUri) {
        // Used for non-document files that have a full url. The local file at the uri's path is
        // loaded with no placeholder, and the default file icon is shown on error.
        Logger.INSTANCE.debug("AmsAgentFileViewHolder", iconView.hashCode() + " setMessageImageNoPlaceholder: displaying imageUri: " + fileUri.getPath());
        RequestCreator requestCreator = ImageLoader.with(itemView.getContext()).load(new File(fileUri.getPath()));
        requestCreator.error(DrawableResources.defaultFileIcon);
        requestCreator.noPlaceholder();
        requestCreator.centerCrop();
        requestCreator.fit();
        requestCreator.into(imageView);
    }

    /**
     * Overridden methods
     */
    @Override
    public void restoreState(Bundle bundle, Message message) {
        // The parent and the controller must restore first, because the steps below read fileType,
        // imageUrl and previewUrl from the controller. A missing fileType becomes an empty
        // extension.
        super.restoreState(bundle, message);
        fileController.restoreState(bundle);
        // This mirrors bindFile, with the file type the bubble kept.
        setFileType(fileController.fileType != null ? fileController.fileType : "");
        if (!TextUtils.isEmpty(fileController.imageUrl)) {
            if (!isDocument) {
                loadImageNoPlaceholder(Uri.parse(fileController.imageUrl));
            } else {
                loadImageWithPlaceholder(TextUtils.isEmpty(fileController.previewUrl) ? Uri.EMPTY : Uri.parse(fileController.previewUrl));
            }
        } else if (!TextUtils.isEmpty(fileController.previewUrl)) {
            loadImageWithPlaceholder(Uri.parse(fileController.previewUrl));
        }
        updateContentDescription();
    }

    @Override
    public void recycle() {
        super.recycle();
        // Clears the image so a recycled holder does not show the previous file before the next
        // bind loads one.
        imageView.setImageDrawable(null);
    }

    @Override
    public void updateContentDescription() {
        // Nothing is set without a context. The label joins senderLabel, the sender name (blank if
        // empty), the type label, the text and the timestamp. AGENT_IMAGE gets the agent label and
        // every other type gets the customer label; the image itself gets only the type label.
        Context context = getContext();
        if (context != null) {
            String messageBy = context.getResources().getString(StringResources.senderLabel);
            String senderTypeLabel = context.getResources().getString(
                    ChatMessage.MessageType.AGENT_IMAGE == this.senderType ? StringResources.agentLabel : StringResources.customerLabel);
            String sender = TextUtils.isEmpty(senderName) ? "" : senderName;
            String contentDescription = messageBy + ", " + sender + " " + senderTypeLabel + ": "
                    + textView.getText().toString() + ", " + timestamp;
            setAccessibilityLabel(contentDescription);
            imageView.setContentDescription(senderTypeLabel);
        }
    }


    @Override
    public void bindText(String filename, boolean isAgent) {
        super.bindText(filename, isAgent);
        // An empty filename sets the text view to GONE, so it takes no space in the layout.
        if (TextUtils.isEmpty(filename)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }

}
