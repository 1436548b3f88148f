/*
 * Runs a contextual action mode in which chat rows are picked, either to share their text together
 * or to share or open one selected file. A long press enters selection mode, which starts the
 * action mode through the activity provider; while it lasts, taps toggle rows. Each change goes
 * through updateSelection, which keeps selectedItems (positions, possibly restored from saved
 * state) in step with selectedContents (position to File or row text). updateMenuItems then shows
 * or hides the action items, and ending the mode clears both and notifies SelectionCallbacks.
 * setActivityProvider and setSelectionCallbacks must be called before any selection starts.
 */
package com.evdedex.infra.messaging_ui.selection;

import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.heapanalytics.android.internal.HeapInternal;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.messaging_ui.IdResources;
import com.evdedex.infra.messaging_ui.MenuResources;
import com.evdedex.infra.ui.viewholder.BaseMessageViewHolder;

import app.conversation.ChatMessage;

import java.io.File;
import java.util.ArrayList;

/**
 * Encapsulate all file selection logic
 */
public class FileSelectionHelper extends AbstractSelectionHelper implements ActionMode.Callback, MenuItem.OnMenuItemClickListener {

    /**
     * These are captured in onCreateActionMode, and updateMenuItems only touches them while
     * actionMode is set.
     */
    private MenuItem shareMenuItem;
    private MenuItem moreMenuItem;
    private static final String TAG = FileSelectionHelper.class.getSimpleName();

    /**
     * Keyed by position. Each value is a File for a shareable file message, or the holder text
     * otherwise. After a restore its size can lag behind selectedItems until the restored rows are
     * bound again.
     */
    private SparseArray<Object> selectedContents = new SparseArray<>();

    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode; null means no action mode is
     * showing.
     */
    private ActionMode actionMode;
    /**
     * State for selection mode
     */
    private boolean selectionEnabled = false;

    /**
     * A non-null restoredSelection becomes selectedItems itself, not a copy, so whoever holds that
     * list sees every later change.
     */
    public FileSelectionHelper(FileActionListener fileListener, ArrayList<Integer> restoredSelection, boolean multiSelectable) {
        super(fileListener, restoredSelection, multiSelectable);
    }

    /**
     * Toggle between current selection state
     *
     * @param holder      view holder {@link BaseMessageViewHolder}
     * @param position    item position
     * @param chatMessage optional chat message
     */
    private void toggleSelection(int position, BaseMessageViewHolder holder, ChatMessage chatMessage) {
        // Acts only while selection mode is on; outside it a tap does nothing here. A message that
        // exists but is not a shareable file cannot be picked, while a null message (a text row)
        // can.
        if (isSelectionMode()) {
            if (chatMessage != null && !isShareableFile(chatMessage)) {
                return;
            }
            // The view's selected flag is what updateSelection reads back to decide between adding
            // and removing the row.
            holder.itemView.setSelected(!holder.itemView.isSelected());

            updateSelection(position, holder, chatMessage);
        }
    }

    /**
     * Starts a selection state when long press has been triggered
     *
     * @param position    item position
     * @param holder      view holder {@link BaseMessageViewHolder}
     * @param chatMessage optional chat message
     * @return <code>true</code> when selection has started
     */
    private boolean startSelection(final int position, BaseMessageViewHolder holder, ChatMessage chatMessage) {
        // Returns true only when this press started selection mode. A press while selection is
        // already on, or on a non-shareable file message, returns false.
        if (!isSelectionMode()) {
            if (chatMessage != null && !isShareableFile(chatMessage)) {
                return false;
            }
            setSelectionMode(true);

            holder.itemView.setSelected(true);
            updateSelection(position, holder, chatMessage);
            return true;
        }
        return false;
    }

    /**
     * Bind long click to view
     *
     * @param position    item position
     * @param holder      view holder {@link BaseMessageViewHolder}
     * @param chatMessage optional chat message
     */
    private void bindLongClick(int position, BaseMessageViewHolder holder, ChatMessage chatMessage) {
        holder.setRootLongClickListener(view -> onItemLongTapped(position, holder, chatMessage, view));

    }

    /**
     * Set state for action mode of selection
     *
     * @param enabled true if mode enabled
     */
    private void setSelectionMode(boolean enabled) {
        // A call with the current state returns early, so the action mode is started or finished
        // at most once per change.
        if (selectionEnabled == enabled) {
            return;
        }
        // The flag is set before the action mode starts, because onCreateActionMode refuses the
        // mode unless isSelectionMode already returns true.
        this.selectionEnabled = enabled;
        if (enabled) {
            activityProvider.getActivity().startActionMode(this);
        } else {
            // actionMode is null if the mode was never created; then only the flag changes.
            if (actionMode != null) {
                actionMode.finish();
            }
        }
        Logger.INSTANCE.debug(TAG, "set Selectable : " + enabled);
    }

    /**
     * Notify a holder that it becomes selected
     *
     * @param position    item position
     * @param holder      view holder {@link BaseMessageViewHolder}
     * @param chatMessage optional chat message
     */
    private void bindSelectedState(int position, BaseMessageViewHolder holder, ChatMessage chatMessage) {
        // When a selection exists, for example one restored from saved state, a row whose position
        // is in it is marked selected and its content is recorded. Other rows only refresh the
        // menu items and are then marked from selectedContents.
        if (selectedItems != null && selectedItems.size() != 0) {
            if (selectedItems.contains(position)) {
                holder.itemView.setSelected(true);
                updateSelection(position, holder, chatMessage);
                return;
            }
            updateMenuItems();
        }
        holder.itemView.setSelected(isSelected(position));
    }

    /**
     * Update item selection
     *
     * @param position    item position
     * @param holder      view holder {@link BaseMessageViewHolder}
     * @param chatMessage optional chat message
     */
    private void updateSelection(final int position, BaseMessageViewHolder holder, ChatMessage chatMessage) {
        // Reads the state that toggleSelection or startSelection has just set on the view.
        // Example: long pressing text row 3 holding "hi" stores 3 -> "hi" and adds 3 to
        // selectedItems; tapping it again deletes both.
        boolean selected = holder.itemView.isSelected();
        Object content = isShareableFile(chatMessage) ? new File(chatMessage.getFilePath()) : holder.getText();
        if (selected) {
            selectedContents.put(position, content);
            if (!selectedItems.contains(position)) {
                selectedItems.add(position);
            }
        } else {
            selectedContents.delete(position);
            // Integer.valueOf forces remove(Object); remove(int) would instead drop the element at
            // index position.
            selectedItems.remove(Integer.valueOf(position));
        }
        // Refreshing after every change lets the last deselection close the action mode through
        // updateMenuItems.
        updateMenuItems();
    }

    /**
     * Clear all current selection
     */
    private void clearSelection() {
        selectedContents.clear();
        selectedItems.clear();
        setSelectionMode(false);
    }

    /**
     * Update available actions
     */
    private void updateMenuItems() {
        // Before the action mode exists the items are not inflated, so nothing is done. An empty
        // selection ends selection mode. With exactly one file selected, only the more menu shows
        // (share or open that file). With two or more entries including a file, both items are
        // hidden. With text only, share text shows.
        if (actionMode != null) {
            if (selectedItems.size() == 0) {
                setSelectionMode(false);
            } else if (selectedItems.size() == 1 && hasSelectedFile()) {
                shareMenuItem.setVisible(false);
                moreMenuItem.setVisible(true);
            } else {
                if ((selectedItems.size() > 1 && hasSelectedFile())) {
                    shareMenuItem.setVisible(false);
                } else {
                    shareMenuItem.setVisible(true);
                }
                moreMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Check if has file content among selected items
     *
     * @return <code>true</code> if a file has been selected
     */
    private boolean hasSelectedFile() {
        // When the two collections differ in size, some positions have no recorded content, so
        // multiSelectable is returned instead of scanning.
        if (selectedContents.size() != selectedItems.size()) {
            return multiSelectable;
        }

        if (selectedContents != null) {
            for (int i = 0; i < selectedContents.size(); i++) {
                // A single File value among the contents is enough.
                if (selectedContents.get(selectedContents.keyAt(i)) instanceof File) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if a holder has been selected
     *
     * @param position item position
     * @return <code>true</code> if the item has been selected
     */
    private boolean isSelected(int position) {
        // Reads selectedContents, not selectedItems, so a restored position that has not been
        // bound again reads as unselected.
        return selectedContents.get(position) != null;
    }

    /*
     * Click handling
     */
    private void onItemClick(int position, BaseMessageViewHolder holder, ChatMessage chatMessage, android.view.View view) {
        HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
        toggleSelection(position, holder, chatMessage);
    }

    /*
     * Long click handling
     */
    private boolean onItemLongClick(int position, BaseMessageViewHolder holder, ChatMessage chatMessage, android.view.View view) {
        return startSelection(position, holder, chatMessage);
    }

    /**
     * Behaves the same as onItemClick. That one is reached through getClickListener, and this one
     * through bindClick.
     */
    private void onItemTapped(int position, BaseMessageViewHolder holder, ChatMessage chatMessage, android.view.View view) {
        HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
        toggleSelection(position, holder, chatMessage);
    }

    /**
     * Consumes the long press only when selection mode started; any other press falls through to
     * the view's default handling.
     */
    private boolean onItemLongTapped(int position, BaseMessageViewHolder holder, ChatMessage chatMessage, android.view.View view) {
        return startSelection(position, holder, chatMessage);
    }


    /**
     * Bind item click
     *
     * @param position    item position
     * @param holder      view holder {@link BaseMessageViewHolder}
     * @param chatMessage optional chat message
     */
    public void bindClick(int position, BaseMessageViewHolder holder, ChatMessage chatMessage) {
        holder.setRootClickListener(view -> onItemTapped(position, holder, chatMessage, view));
    }

    @Override
    public void bind(int position, BaseMessageViewHolder holder, ChatMessage chatMessage) {
        // Each bind replaces the listeners with ones that capture the current position and
        // message, so a recycled holder acts on its new row. The selected state is applied last
        // and may record the row's content.
        bindLongClick(position, holder, chatMessage);
        bindClick(position, holder, chatMessage);
        bindSelectedState(position, holder, chatMessage);
    }

    @Override
    public boolean hasFileSelected() {
        return hasSelectedFile();
    }

    @Override
    public ArrayList<Integer> getSelectedItems() {
        // Returns the live list, not a copy, so the caller sees later changes.
        return selectedItems;
    }

    @Override
    public android.view.View.OnClickListener getClickListener(int position, BaseMessageViewHolder holder, ChatMessage chatMessage) {
        return view -> onItemClick(position, holder, chatMessage, view);
    }

    @Override
    public android.view.View.OnLongClickListener getLongClickListener(int position, BaseMessageViewHolder holder, ChatMessage chatMessage) {
        return view -> onItemLongClick(position, holder, chatMessage, view);
    }

    @Override
    public boolean isSelectionMode() {
        return selectionEnabled;
    }

    @Override
    public void disableLongClick(RecyclerView.ViewHolder holder) {
        holder.itemView.setLongClickable(false);
    }

    @Override
    public void restoreSelection() {
        // Restarts the action mode when the restored list is not empty. Contents are filled in
        // again as rows bind through bindSelectedState.
        if (selectedItems.size() > 0) {
            setSelectionMode(true);
        }
    }

    /**
     * On Action Mode
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Share text joins all selected contents and then finishes the mode, which clears the
        // selection through onDestroyActionMode. The more item is consumed here with no action of
        // its own; its submenu entries are handled by onMenuItemClick.
        if (item.getItemId() == IdResources.shareTextItemId) {
            fileListener.shareText(buildSelectedText());
            mode.finish();
            return true;
        } else if (item.getItemId() == IdResources.moreItemId) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Refuses a mode that arrives while selection is off. The two submenu entries are routed
        // to this class's onMenuItemClick rather than to onActionItemClicked.
        if (isSelectionMode()) {
            actionMode = mode;
            selectionCallbacks.onSelectionStarted();

            activityProvider.getActivity().getMenuInflater().inflate(MenuResources.selectionMenu, menu);
            shareMenuItem = menu.findItem(IdResources.shareTextItemId);
            moreMenuItem = menu.findItem(IdResources.moreItemId);
            moreMenuItem.getSubMenu()
                    .findItem(IdResources.shareFileItemId)
                    .setOnMenuItemClickListener(this);
            moreMenuItem.getSubMenu()
                    .findItem(IdResources.openFileItemId)
                    .setOnMenuItemClickListener(this);
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed here; updateMenuItems
        // manages item visibility instead.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs whenever the mode is destroyed, including after share text, so both selection
        // collections are emptied here before the callback fires.
        clearSelection();
        selectionCallbacks.onSelectionEnded();
        actionMode = null;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Takes the entry with the lowest position, since SparseArray keeps its keys sorted.
        // updateMenuItems shows the more menu when one item is selected and hasSelectedFile holds.
        File file = (File) selectedContents.get(selectedContents.keyAt(0));
        if (file != null) {
            if (item.getItemId() == IdResources.shareFileItemId) {
                fileListener.handleFileAction(file.getPath(), FileActionListener.FileAction.SHARE);
                return true;
            } else if (item.getItemId() == IdResources.openFileItemId) {
                fileListener.openFile(file.getPath());
                return true;
            }
        }
        return false;
    }

    /**
     * Gather selected text together
     *
     * @return merged result
     */
    private String buildSelectedText() {
        // Entries follow ascending position and are joined by newlines, with no trailing one.
        // Example: position 2 holding "a" and position 5 holding "b" give "a\nb". A File entry
        // contributes its path through toString.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < selectedContents.size(); i++) {
            Logger.INSTANCE.debug(TAG, "mSelectedPositions.keyAt(i) = " + selectedContents.keyAt(i));
            builder.append(selectedContents.get(selectedContents.keyAt(i)));
            if (i < selectedContents.size() - 1) {
                builder.append('\n');
            }
        }
        return builder.toString();
    }
}
