package app.conversation;

import android.content.ContentValues;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.database.BaseDbAccessor;
import com.evdedex.infra.database.DatabaseCommand;
import com.evdedex.infra.database.DatabaseExecutor;

import app.conversation.data.types.DialogState;
import app.messaging.MessagingController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dialogs of the conversations: the "dialogs" table, the dialogs in memory by id, and the
 * active dialog.
 */
public class DialogHelper extends BaseDbAccessor {
    private final MessagingController controller;
    private final Map<String, Dialog> dialogs = new ConcurrentHashMap<>();
    private volatile Dialog activeDialog;
    private volatile Dialog lastConversation;

    public DialogHelper(MessagingController controller) {
        super("dialogs");
        this.controller = controller;
    }

    /** Whether a dialog is closed on its own; otherwise closing closes the whole conversation. */
    public static boolean isEnabled() {
        return true;
    }

    /** Throws IllegalArgumentException unless the condition holds. */
    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    /** The dialogs of the conversation data, as dialog entities. */
    public static ArrayList<Dialog> extractDialogs(ConversationData data) {
        ArrayList<Dialog> result = new ArrayList<>();
        if (data.dialogs != null) {
            for (app.conversation.data.history.Dialog dialog : data.dialogs) {
                result.add(new Dialog(data, dialog));
            }
        }
        return result;
    }

    /** The open dialog of the list, else its last dialog; null for an empty list. */
    public static Dialog getCurrentDialog(List<Dialog> dialogList) {
        for (Dialog dialog : dialogList) {
            if (dialog.isOpen()) {
                return dialog;
            }
        }
        return dialogList.isEmpty() ? null : dialogList.get(dialogList.size() - 1);
    }

    public Dialog getActiveDialog() {
        return activeDialog;
    }

    public void setActiveDialog(Dialog dialog) {
        activeDialog = dialog;
    }

    public Dialog getDialogById(String dialogId) {
        return dialogId != null ? dialogs.get(dialogId) : null;
    }

    public ArrayList<Dialog> getDialogsByConversationId(String conversationId) {
        ArrayList<Dialog> result = new ArrayList<>();
        for (Dialog dialog : dialogs.values()) {
            if (conversationId != null && conversationId.equals(dialog.getConversationId())) {
                result.add(dialog);
            }
        }
        return result;
    }

    /** The dialog from memory, else from the database. */
    public DatabaseCommand<Dialog> findDialogAsync(String dialogId) {
        return new DatabaseCommand<>(() -> {
            Dialog dialog = getDialogById(dialogId);
            if (dialog != null) {
                return dialog;
            }
            // TODO stores: read the dialog row of this id.
            throw new UnsupportedOperationException("TODO stores: read dialog " + dialogId);
        });
    }

    public DatabaseCommand<ArrayList> loadDialogsByConversationId(String conversationId) {
        return new DatabaseCommand<>(() -> {
            // TODO stores: read the conversation's dialog rows (and keep them in memory).
            throw new UnsupportedOperationException("TODO stores: load dialogs of " + conversationId);
        });
    }

    /** Keeps the dialog in memory and writes it to the database. */
    public void updateDialog(Dialog dialog) {
        dialogs.put(dialog.getDialogId(), dialog);
        // TODO stores: insert or update the dialog row, and broadcast a changed state.
        throw new UnsupportedOperationException("TODO stores: update dialog");
    }

    /** Closes the dialog of the closed conversation data in memory and in the database. */
    public DatabaseCommand<Dialog> updateClosedDialog(ConversationData data, Dialog dialog, boolean showCsat) {
        return new DatabaseCommand<>(() -> {
            // TODO stores: mark the dialog CLOSE with the data's end time and close reason, and broadcast it.
            throw new UnsupportedOperationException("TODO stores: close dialog");
        });
    }

    /** A dialog waiting for its conversation to be created, made the active one. */
    public void createPendingDialog(String targetId, String brandId, long requestId) {
        Dialog dialog = new Dialog(targetId, brandId);
        dialog.setDialogId("TEMP_DIALOG");
        dialog.setConversationId("TEMP_CONVERSATION");
        dialog.setState(DialogState.PENDING);
        dialog.setRequestId(requestId);
        dialog.setStartTimestamp(System.currentTimeMillis());
        dialogs.put(dialog.getDialogId(), dialog);
        activeDialog = dialog;
        DatabaseExecutor.execute(() -> {
            ContentValues values = new ContentValues();
            values.put("dialog_id", dialog.getDialogId());
            values.put("conversation_id", dialog.getConversationId());
            values.put("brand_id", brandId);
            values.put("target_id", targetId);
            values.put("state", DialogState.PENDING.ordinal());
            values.put("request_id", requestId);
            values.put("start_timestamp", dialog.getStartTimestamp());
            getTable().insert(values);
        });
    }

    public void updateDialogState(String dialogId, DialogState state) {
        Dialog dialog = getDialogById(dialogId);
        if (dialog != null) {
            dialog.setState(state);
        }
        DatabaseExecutor.execute(() -> {
            ContentValues values = new ContentValues();
            values.put("state", state.ordinal());
            getTable().update(values, "dialog_id=?", new String[]{dialogId});
        });
    }

    /** The dialog's last sequence received from the server. */
    public void updateSequence(String dialogId, int sequence) {
        Dialog dialog = getDialogById(dialogId);
        if (dialog != null && sequence > dialog.getLastServerSequence()) {
            dialog.setLastServerSequence(sequence);
        }
        DatabaseExecutor.execute(() -> {
            ContentValues values = new ContentValues();
            values.put("last_server_sequence", sequence);
            getTable().update(values, "dialog_id=? and last_server_sequence<?", new String[]{dialogId, String.valueOf(sequence)});
        });
    }

    /** Stamps the time of the target's new (temporary) dialog. */
    public void setDialogTime(String targetId, String brandId, long time) {
        // TODO stores: set the start time of the target's temporary dialog in memory and in the database.
        throw new UnsupportedOperationException("TODO stores: set dialog time");
    }

    /** Reads the brand's last dialog from the database (getLastConversation then gives it). */
    public void loadLastConversation(String brandId) {
        // TODO stores: load the brand's newest dialog row into lastConversation and its open one as the active dialog.
        throw new UnsupportedOperationException("TODO stores: load last dialog of " + brandId);
    }

    public Dialog getLastConversation() {
        return lastConversation;
    }

    /** The brand's dialogs still open or pending when its session starts are closed. */
    public void markClosed(String brandId) {
        // TODO stores: close the brand's PENDING/QUEUED dialogs in memory and in the database.
        throw new UnsupportedOperationException("TODO stores: mark dialogs closed for " + brandId);
    }

    /** Queries the messages of the dialog from the server (from its last sequence). */
    public void queryMessages(String dialogId, ArrayList<String> eventIds, boolean fromLastSequence, boolean isPersistent,
                              ResponseCallback<Dialog, Exception> callback) {
        // TODO stores: subscribe to the dialog's events from its last sequence and call back when they arrived.
        throw new UnsupportedOperationException("TODO stores: query messages of " + dialogId);
    }

    public DatabaseCommand<Integer> deleteDialogsForBrand(String brandId) {
        return new DatabaseCommand<>(() -> getTable().delete("brand_id=?", new String[]{brandId}));
    }

    /** Deletes the brand's closed dialogs. */
    public DatabaseCommand<Integer> deleteDialogsHistory(String brandId) {
        return new DatabaseCommand<>(() -> getTable().delete("brand_id=? and state=?",
                new String[]{brandId, String.valueOf(DialogState.CLOSE.ordinal())}));
    }

    /** Forgets the dialogs kept in memory. */
    public void clearAll() {
        dialogs.clear();
        activeDialog = null;
    }

    /** Resets the stored dialogs' state after a consumer swap. */
    public void resetDialogs() {
        // TODO stores: reset the dialogs of the old consumer (counters, sequences) before they are cleared.
        throw new UnsupportedOperationException("TODO stores: reset dialogs");
    }
}
