/*
 * Offers file and text actions through a long-press context menu instead of a multi-item selection
 * mode. bind and getLongClickListener both attach a context-menu creator to the row. When the menu
 * opens, it is inflated through the activity given to setActivityProvider, and either the share
 * and open file items or the share text item are shown and wired to the FileActionListener. The
 * selection members of the base class return fixed answers: nothing is ever selected, no click
 * listener is given, and selection mode is never entered.
 */
package com.evdedex.infra.messaging_ui.selection;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evdedex.infra.messaging_ui.IdResources;
import com.evdedex.infra.messaging_ui.MenuResources;
import com.evdedex.infra.ui.viewholder.BaseMessageViewHolder;

import app.conversation.ChatMessage;

import java.util.ArrayList;

/**
 * Context menu helper class
 */
public class FileContextMenuHelper extends AbstractSelectionHelper {

    /**
     * restoredSelection and multiSelectable are only stored by the base class; no method here
     * reads them.
     */
    public FileContextMenuHelper(FileActionListener fileListener, ArrayList<Integer> restoredSelection, boolean multiSelectable) {
        super(fileListener, restoredSelection, multiSelectable);
    }

    /**
     * Bind context menu handling
     *
     * @param holder      view holder {@link BaseMessageViewHolder}
     * @param chatMessage optional chat message
     */
    private void bindContextMenu(BaseMessageViewHolder holder, ChatMessage chatMessage) {
        // The listener captures this holder and this message, so a recycled holder must be bound
        // again to point at its new message; the last bind wins.
        holder.itemView.setOnCreateContextMenuListener((menu, view, menuInfo) -> onCreateContextMenu(holder, chatMessage, menu, view, menuInfo));
    }

    private boolean onShareMenuClick(ChatMessage chatMessage, MenuItem item) {
        fileListener.handleFileAction(chatMessage.getFilePath(), FileActionListener.FileAction.SHARE);
        return true;
    }

    private boolean onOpenMenuClick(ChatMessage chatMessage, MenuItem item) {
        fileListener.openFile(chatMessage.getFilePath());
        return true;
    }

    private boolean onShareTextClick(String text, MenuItem item) {
        fileListener.shareText(text);
        return true;
    }

    /**
     * Without an activity provider, nothing is inflated and the menu stays empty. A message that
     * exists but fails isShareableFile returns right after inflating, so item visibility stays as
     * the menu resource declares it. A null message is treated as a text row: only share text is
     * shown, and it shares the holder text read when the menu was created, not when the item is
     * tapped.
     */
    private void onCreateContextMenu(BaseMessageViewHolder holder, final ChatMessage chatMessage, ContextMenu menu, android.view.View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (activityProvider != null) {
            String text = holder.getText();
            activityProvider.getActivity().getMenuInflater().inflate(MenuResources.contextMenu, menu);
            if (chatMessage != null) {
                if (!isShareableFile(chatMessage)) {
                    return;
                }
                menu.findItem(IdResources.shareFileMenuItemId).setVisible(true);
                menu.findItem(IdResources.shareFileMenuItemId).setOnMenuItemClickListener(item -> onShareMenuClick(chatMessage, item));
                menu.findItem(IdResources.openFileMenuItemId).setVisible(true);
                menu.findItem(IdResources.openFileMenuItemId).setOnMenuItemClickListener(item -> onOpenMenuClick(chatMessage, item));
                menu.findItem(IdResources.shareTextMenuItemId).setVisible(false);
            } else {
                menu.findItem(IdResources.shareTextMenuItemId).setOnMenuItemClickListener(item -> onShareTextClick(text, item));
                menu.findItem(IdResources.shareTextMenuItemId).setVisible(true);
                menu.findItem(IdResources.shareFileMenuItemId).setVisible(false);
                menu.findItem(IdResources.openFileMenuItemId).setVisible(false);
            }
        }
    }

    @Override
    public void bind(int position, BaseMessageViewHolder holder, ChatMessage chatMessage) {
        bindContextMenu(holder, chatMessage);
    }

    @Override
    public boolean hasFileSelected() {
        return false;
    }

    @Override
    public ArrayList<Integer> getSelectedItems() {
        // Returns null rather than the base class list, so callers must handle a null result.
        return null;
    }

    @Override
    public android.view.View.OnClickListener getClickListener(int position, BaseMessageViewHolder holder, ChatMessage chatMessage) {
        return null;
    }

    @Override
    public android.view.View.OnLongClickListener getLongClickListener(int position, BaseMessageViewHolder holder, ChatMessage chatMessage) {
        bindContextMenu(holder, chatMessage);
        // Returning false does not consume the long press, so the view goes on to show the context
        // menu registered by bindContextMenu.
        return v -> false;
    }

    @Override
    public boolean isSelectionMode() {
        // This helper never enters selection mode, so restoreSelection and disableLongClick have
        // nothing to do.
        return false;
    }

    @Override
    public void disableLongClick(RecyclerView.ViewHolder holder) {

    }

    @Override
    public void restoreSelection() {

    }
}
