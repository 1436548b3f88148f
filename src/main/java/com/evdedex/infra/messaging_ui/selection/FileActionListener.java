package com.evdedex.infra.messaging_ui.selection;

import com.evdedex.infra.ui.viewholder.BaseMessageViewHolder;

/**
 * Callbacks interface for activity connection
 */
public interface FileActionListener {

    /**
     * Enum to wrap different actions on the same file
     */
    public enum FileAction {
        /**
         * SHARE and OPEN can target the same file path.
         */
        SHARE, OPEN
    }

    /**
     * Callback for all file actions
     *
     * @param filePath   path to file
     * @param fileAction action to be taken {@link FileAction}
     */
    void handleFileAction(String filePath, FileAction fileAction);

    /**
     * Download file
     *
     * @param url        url to file
     * @param autoOpen   should open after download
     * @param actionType which action is requested {@link BaseMessageViewHolder.LinkType}
     */
    void downloadFile(String url, boolean autoOpen, BaseMessageViewHolder.LinkType actionType);

    /**
     * The text may hold several selected messages joined by '\n', in ascending position order.
     */
    void shareText(String text);

    /**
     * Handle openFile
     *
     * @param uri uri to file
     */
    void openFile(String uri);

    /**
     * Handle a tapped link
     *
     * @param url      the link
     * @param autoOpen should open without asking
     * @param linkType the kind of link, or null when unknown {@link BaseMessageViewHolder.LinkType}
     */
    void onUrlClicked(String url, boolean autoOpen, BaseMessageViewHolder.LinkType linkType);
}
