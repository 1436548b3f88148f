package com.evdedex.infra.messaging_ui.selection;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evdedex.infra.ui.viewholder.BaseMessageViewHolder;

import app.conversation.ChatMessage;

import java.util.ArrayList;

/**
 * Base Helper class for common selection logic
 */
public abstract class AbstractSelectionHelper {

    /**
     * Click listener for shared file
     */
    protected FileActionListener fileListener;
    /**
     * Reference to holding activity
     */
    protected ActivityProvider activityProvider;
    /**
     * Single or multi select
     */
    protected boolean multiSelectable;
    /**
     * Selected positions reference
     */
    protected ArrayList<Integer> selectedItems;
    /**
     * Selection state callbacks
     */
    protected SelectionCallbacks selectionCallbacks;

    /**
     * The restored list is kept by reference, not copied, so selection changes also show up in the
     * list the caller passed. A null list starts an empty selection.
     */
    AbstractSelectionHelper(FileActionListener fileListener, ArrayList<Integer> restoredSelection, boolean multiSelectable) {
        this.fileListener = fileListener;
        this.multiSelectable = multiSelectable;
        if (restoredSelection != null) {
            this.selectedItems = restoredSelection;
        } else {
            this.selectedItems = new ArrayList<>();
        }
    }

    /**
     * Has selected file ready to share
     *
     * @return <code>true</code> if any file has been selected
     */
    public abstract boolean hasFileSelected();

    /**
     * Get selected items
     *
     * @return list of selected positions
     */
    public abstract ArrayList<Integer> getSelectedItems();

    /**
     * Bind behaviour to view on onBindViewHolder
     *
     * @param position    item position
     * @param viewHolder  view holder
     * @param chatMessage optional chat message
     */
    public abstract void bind(int position, BaseMessageViewHolder viewHolder, ChatMessage chatMessage);

    /**
     * Get assigned click listener
     *
     * @param position    item position
     * @param viewHolder  view holder
     * @param chatMessage optional chat message
     * @return <code>View.OnClickListener</code> reference
     */
    public abstract View.OnClickListener getClickListener(int position, BaseMessageViewHolder viewHolder, ChatMessage chatMessage);

    /**
     * Get assigned long click listener
     *
     * @param position    item position
     * @param viewHolder  view holder
     * @param chatMessage optional chat message
     * @return <code>View.OnLongClickListener</code> reference
     */
    public abstract View.OnLongClickListener getLongClickListener(int position, BaseMessageViewHolder viewHolder, ChatMessage chatMessage);

    /**
     * Check if the file can be shared
     *
     * @param chatMessage current chat message
     * @return <code>true</code> if the file can be shared
     */
    protected boolean isShareableFile(ChatMessage chatMessage) {
        // A message is shareable only when it has both a non-empty URL and a non-empty local path.
        // A path containing "VOICE" (case-sensitive) is never shareable. A null message is never
        // shareable.
        return chatMessage != null &&
                !TextUtils.isEmpty(chatMessage.getFileUrl()) &&
                !TextUtils.isEmpty(chatMessage.getFilePath()) &&
                !chatMessage.getFilePath().contains("VOICE");
    }

    /**
     * Checks if we are in a selection state
     *
     * @return <code>true</code> if we are in a selection state
     */
    public abstract boolean isSelectionMode();
    /**
     * Listeners
     */
    public FileActionListener getFileListener() {
        return fileListener;
    }

    /**
     * This must be set before any selection or context menu starts. The helpers use it to start
     * action mode and inflate menus.
     */
    public void setActivityProvider(ActivityProvider activityProvider) {
        this.activityProvider = activityProvider;
    }

    /**
     * This must be set before selection mode starts, because action mode creation and teardown
     * call it.
     */
    public void setSelectionCallbacks(SelectionCallbacks selectionCallbacks) {
        this.selectionCallbacks = selectionCallbacks;
    }

    /**
     * Disable long press
     *
     * @param holder view holder
     */
    public abstract void disableLongClick(RecyclerView.ViewHolder holder);

    /**
     * Restore previous selection
     */
    public abstract void restoreSelection();
}
