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
import com.evdedex.infra.message.Message2;
import com.evdedex.infra.messaging_ui.DrawableResources;
import com.evdedex.infra.messaging_ui.IdResources;
import com.evdedex.infra.messaging_ui.StringResources;
import com.evdedex.infra.utils.ImageLoader;
import com.evdedex.messaging.background.filesharing.FileType;
import com.squareup.picasso.RequestCreator;

import app.core.base.conversation.ChatItem;
import app.sharing2.FileSharingUtils;

import java.io.File;

/**
 * Shows a file or image message with a preview and a type-dependent icon.
 */
public class FileViewHolder extends AbstractMessageViewHolder {

    /**
     * ImageView containing the preview
     */
    public ImageView imageView;

    protected ImageView iconView;

    protected FileMessageController previewHolder;

    /**
     * The type of the sender
     */
    protected ChatItem.Type senderType;

    private boolean isDocument;
    private int fileIconRes;

    public FileViewHolder(View itemView, ChatItem.Type senderType) {
        super(itemView);

        this.senderType = senderType;
        this.imageView = itemView.findViewById(IdResources.imageViewId);
        this.iconView = itemView.findViewById(IdResources.iconViewId);
        // The overrides use the previewHolder field. This works because they run only after the
        // constructor has assigned it.
        previewHolder = new FileMessageController(itemView, senderType) {
            @Override
            protected void hidePreview() {
                previewHolder.cancelLoading();
                // INVISIBLE rather than GONE keeps the preview's layout space.
                previewHolder.previewView.setVisibility(View.INVISIBLE);
            }

            @Override
            protected void showPlaceholder() {
                previewHolder.cancelLoading();
                previewHolder.previewView.setVisibility(View.VISIBLE);
                previewHolder.previewView.setImageResource(DrawableResources.filePlaceholder);
            }

            @Override
            protected void showLoading() {
                previewHolder.previewView.setVisibility(View.VISIBLE);
                previewHolder.startLoading();
            }

        };
    }

    public FileMessageController getPreviewHolder() {
        return previewHolder;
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
        // This must run first because isDocument and fileIconRes decide which URL and loader are
        // used. The extension must not be null.
        setFileType(extension);
        if (!TextUtils.isEmpty(imageUrl)) {
            // Documents show the preview URL, or the type icon, even when a full image URL exists.
            if (isDocument) {
                loadImageWithPlaceholder(Uri.parse(previewUrl));
            } else {
                loadImageNoPlaceholder(Uri.parse(imageUrl));
            }
            previewHolder.setImageStatus(fileStatus);
        } else if (!TextUtils.isEmpty(previewUrl)) {
            loadImageWithPlaceholder(Uri.parse(previewUrl));
            previewHolder.setPreviewStatus(fileStatus);
        } else if (TextUtils.isEmpty(previewUrl)) {
            this.previewHolder.setPreviewStatus(FilesTable.FileLoadStatus.PREVIEW_ERROR);
            this.imageView.setImageResource(DrawableResources.defaultFileIcon);
        }
    }

    /**
     * For non-documents, fileIconRes keeps its last value. It is only read when isDocument is
     * true.
     */
    private void setFileType(String extension) {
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

        // Documents with a known icon skip image loading. fileIconRes is 0 only before any
        // document has been bound.
        if (isDocument && fileIconRes != 0) {
            imageView.setImageResource(fileIconRes);
        } else {
            // The URI's path is loaded as a local File, so only file-path URIs resolve.
            RequestCreator requestCreator = ImageLoader.getInstance(itemView.getContext()).load(new File(fileUri.getPath()));
            requestCreator.e(DrawableResources.defaultFileIcon);
            requestCreator.o(placeholder);
            requestCreator.a();
            requestCreator.f();
            requestCreator.into(imageView);
        }
    }

    /**
     * Loads image without placeholder
     *
     * @param fileUri uri link to image preview
     */
    private void loadImageNoPlaceholder(Uri fileUri) {
        Logger.INSTANCE.debug("AmsAgentFileViewHolder", iconView.hashCode() + " setMessageImageNoPlaceholder: displaying imageUri: " + fileUri.getPath());
        RequestCreator requestCreator = ImageLoader.getInstance(itemView.getContext()).load(new File(fileUri.getPath()));
        requestCreator.e(DrawableResources.defaultFileIcon);
        requestCreator.m();
        requestCreator.a();
        requestCreator.f();
        requestCreator.into(imageView);
    }

    /**
     * Overridden methods
     */
    @Override
    public void restoreState(Bundle bundle, Message2 message) {
        super.restoreState(bundle, message);
        previewHolder.restoreState(bundle);
        // This mirrors bindFile and uses the isDocument value left by the last setFileType call.
        if (!TextUtils.isEmpty(previewHolder.imageUri)) {
            if (!isDocument) {
                loadImageNoPlaceholder(Uri.parse(previewHolder.imageUri));
            } else {
                loadImageWithPlaceholder(Uri.parse(previewHolder.previewUri));
            }
        } else if (!TextUtils.isEmpty(previewHolder.previewUri)) {
            loadImageWithPlaceholder(Uri.parse(previewHolder.previewUri));
        }
        refreshDescription();
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        // The drawable is cleared so a recycled holder never briefly shows the previous message's
        // image.
        imageView.setImageDrawable(null);
    }

    @Override
    public void refreshDescription() {
        Context c = getContext();
        if (c != null) {
            String messageBy = c.getResources().getString(StringResources.senderLabel);
            String senderType = c.getResources().getString(
                    ChatItem.Type.AGENT_IMAGE == this.senderType ? StringResources.agentLabel : StringResources.customerLabel);
            // A null or empty sender name becomes "", so the label keeps its shape.
            String sender = TextUtils.isEmpty(senderName) ? "" : senderName;
            // The label reads "<sender label>, <name> <agent/customer label>: <subtitle>,
            // <timestamp>".
            String contentDescription = messageBy + ", " + sender + " " + senderType + ": "
                    + textView.getText().toString() + ", " + timestamp;
            setAccessibilityLabel(contentDescription);
            // The image is described only by the sender type label.
            imageView.setContentDescription(senderType);
        }
    }


    @Override
    public void setSubtitle(String filename, boolean isAgent) {
        super.setSubtitle(filename, isAgent);
        // The subtitle view is hidden when there is no filename, so no empty line takes up space.
        if (TextUtils.isEmpty(filename)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }

}
