/*
 * Keeps the conversations' dialogs in a concurrent map keyed by dialog id, backed by the "dialogs"
 * table, and tracks the active dialog and the brand's last one. Reads run either on the calling
 * thread through readDialogs or inside DatabaseCommand lambdas. Each write changes the map first
 * and then hands a table update to DatabaseExecutor.execute. A pending dialog lives under the
 * fixed id TEMP_DIALOG until openTempDialog moves it, and its messages, to the server ids.
 * queryMessages picks a socket query or a history query depending on whether the cached dialog is
 * open.
 */
package app.conversation;

import android.content.ContentValues;
import android.database.Cursor;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.database.BaseDbAccessor;
import com.evdedex.infra.database.DatabaseCommand;
import com.evdedex.infra.database.DatabaseExecutor;

import app.conversation.command.DialogCommand;
import app.conversation.command.QueryMessagesUmsCommand;
import app.conversation.data.types.DialogState;
import app.conversation.fetch.SimpleTaskListener;
import app.messaging.MessagingController;
import app.messaging.ServerRequestType;
import sdk.chat.messaging.network.tasks.IncaQueryTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dialogs of the conversations: the "dialogs" table, the dialogs in memory by id, and the
 * active dialog.
 */
public class DialogHelper extends BaseDbAccessor {
    /**
     * Used for its dataStore when messages move to a new dialog id, and passed to the message
     * query commands.
     */
    private final MessagingController controller;
    /**
     * A ConcurrentHashMap takes no null keys, so lookups go through getDialogById, which checks
     * the id for null first.
     */
    private final Map<String, Dialog> dialogs = new ConcurrentHashMap<>();
    /**
     * Volatile, so a dialog set on one thread is seen by readers on others. It is set by
     * setActiveDialog, createPendingDialog and loadLastConversation (open dialogs only), and
     * cleared by clearAll.
     */
    private volatile Dialog activeDialog;
    /**
     * Set only by loadLastConversation and cleared only by resetDialogs; clearAll leaves it in
     * place.
     */
    private volatile Dialog lastConversation;

    public DialogHelper(MessagingController controller) {
        // The table name given here is the one getTable() queries and updates in every method
        // below.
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
        // A conversation with no dialog list gives an empty list, never null.
        if (data.dialogs != null) {
            for (app.conversation.data.history.Dialog dialog : data.dialogs) {
                result.add(new Dialog(data, dialog));
            }
        }
        return result;
    }

    /** The open dialog of the list, else its last dialog; null for an empty list. */
    public static Dialog getCurrentDialog(List<Dialog> dialogList) {
        // The first open dialog in list order wins; only when none is open does the last element
        // count.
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
        // ConcurrentHashMap.get(null) throws, so a null id gives null instead.
        return dialogId != null ? dialogs.get(dialogId) : null;
    }

    public ArrayList<Dialog> getDialogsByConversationId(String conversationId) {
        ArrayList<Dialog> result = new ArrayList<>();
        // Only dialogs already in memory are scanned, never the table; a null conversationId
        // matches nothing and gives an empty list.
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
            // A dialog found only in the table is returned but not added to the map, so
            // getDialogById still misses it afterwards.
            Dialog dialog = getDialogById(dialogId);
            if (dialog != null) {
                return dialog;
            }
            ArrayList<Dialog> rows = readDialogs("dialog_id=?", dialogId);
            // When several rows share the id, the first, oldest row is the one returned.
            return rows.isEmpty() ? null : rows.get(0);
        });
    }

    public DatabaseCommand<ArrayList> loadDialogsByConversationId(String conversationId) {
        return new DatabaseCommand<>(() -> {
            ArrayList<Dialog> rows = readDialogs("conversation_id=?", conversationId);
            // putIfAbsent keeps any dialog already cached, so changes made to it in memory are not
            // overwritten by the table copy. The returned list still holds the table copies, which
            // can be different objects from the cached ones.
            for (Dialog row : rows) {
                dialogs.putIfAbsent(row.getDialogId(), row);
            }
            return rows;
        });
    }

    /** The dialogs of the rows that match, oldest first. */
    private ArrayList<Dialog> readDialogs(String where, String... args) {
        ArrayList<Dialog> rows = new ArrayList<>();
        // Try-with-resources closes the cursor on every path and skips close when query returns
        // null.
        try (Cursor cursor = getTable().query(null, where, args, null, null, "_id")) {
            // An empty or null result leaves the list empty.
            if (cursor != null && cursor.getCount() > 0) {
                do {
                    rows.add(new Dialog(cursor));
                } while (cursor.moveToNext());
            }
        }
        return rows;
    }

    private static ContentValues toValues(Dialog dialog) {
        // dialog_type and channel_type are stored as enum names, while close_reason and state are
        // stored as ordinals, with -1 for null. Reordering CloseReason or DialogState would
        // therefore change what stored rows mean.
        ContentValues values = new ContentValues();
        values.put("dialog_id", dialog.getDialogId());
        values.put("conversation_id", dialog.getConversationId());
        values.put("dialog_type", dialog.getDialogType() != null ? dialog.getDialogType().name() : null);
        values.put("channel_type", dialog.getChannelType() != null ? dialog.getChannelType().name() : null);
        values.put("brand_id", dialog.getBrandId());
        values.put("target_id", dialog.getTargetId());
        values.put("assigned_agent_id", dialog.getAssignedAgentId());
        values.put("start_timestamp", dialog.getStartTimestamp());
        values.put("end_timestamp", dialog.getEndTimestamp());
        values.put("request_id", dialog.getRequestId());
        values.put("last_server_sequence", dialog.getLastServerSequence());
        values.put("close_reason", dialog.getClosedBy() != null ? dialog.getClosedBy().ordinal() : -1);
        values.put("state", dialog.getState() != null ? dialog.getState().ordinal() : -1);
        return values;
    }

    private void writeDialog(Dialog dialog) {
        ContentValues values = toValues(dialog);
        // The same values serve both as the row to insert and as the update for a row matched on
        // dialog_id.
        getTable().insertOrUpdateInTransaction(values, values, "dialog_id=?", new String[]{dialog.getDialogId()});
    }

    /**
     * Keeps the dialog in memory and writes it to the database. It keeps the last sequence
     * received for the dialog when that is newer than its own.
     */
    public void updateDialog(Dialog dialog) {
        // The known dialog is looked up in memory and then in the table only to compare sequences.
        Dialog known = getDialogById(dialog.getDialogId());
        if (known == null) {
            ArrayList<Dialog> rows = readDialogs("dialog_id=?", dialog.getDialogId());
            known = rows.isEmpty() ? null : rows.get(0);
        }
        // Example: known 12 and incoming 9 gives the incoming dialog 12; known 5 and incoming 9
        // leaves it at 9. A dialog's sequence therefore never goes back. The passed object is
        // changed in place.
        if (known != null && known.getLastServerSequence() > dialog.getLastServerSequence()) {
            dialog.setLastServerSequence(known.getLastServerSequence());
        }
        // The passed object replaces any cached one under that id, so holders of the old object no
        // longer see later updates.
        dialogs.put(dialog.getDialogId(), dialog);
        DatabaseExecutor.execute(() -> writeDialog(dialog));
    }

    /** Closes the dialog of the closed conversation data in memory and in the database. */
    public DatabaseCommand<Dialog> updateClosedDialog(ConversationData data, Dialog dialog, boolean showCsat) {
        return new DatabaseCommand<>(() -> {
            Dialog known = getDialogById(dialog.getDialogId());
            // The cached object is changed in place, so code holding it, such as activeDialog,
            // sees the close; only an uncached dialog is closed as given.
            Dialog closed = known != null ? known : dialog;
            closed.setState(DialogState.CLOSE);
            // Example: a dialog end time of 0 with a conversation end time of 1700 gives 1700,
            // while any positive dialog end time is kept.
            closed.setEndTimestamp(dialog.getEndTimestamp() > 0 ? dialog.getEndTimestamp() : data.endTimestamp);
            closed.setClosedBy(dialog.getClosedBy() != null ? dialog.getClosedBy() : data.closeReason);
            // Like updateDialog, the sequence is only ever raised, never lowered.
            if (closed.getLastServerSequence() < dialog.getLastServerSequence()) {
                closed.setLastServerSequence(dialog.getLastServerSequence());
            }
            dialogs.put(closed.getDialogId(), closed);
            // Written on the command's own thread before returning, unlike the executor hand-off
            // the other writers use.
            writeDialog(closed);
            return closed;
        });
    }

    /** A dialog waiting for its conversation to be created, made the active one. */
    public void createPendingDialog(String targetId, String brandId, long requestId) {
        Dialog dialog = new Dialog(targetId, brandId);
        // Every pending dialog shares this id, so a second call replaces the first in the map and
        // as the active dialog.
        dialog.setDialogId("TEMP_DIALOG");
        dialog.setConversationId("TEMP_CONVERSATION");
        dialog.setState(DialogState.PENDING);
        dialog.setRequestId(requestId);
        dialog.setStartTimestamp(System.currentTimeMillis());
        dialogs.put(dialog.getDialogId(), dialog);
        activeDialog = dialog;
        // Only the columns known before the server answers are inserted; the rest are left to the
        // table.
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

    /**
     * The temporary dialog got its server ids: it is kept, open, under them, with the messages
     * stored under its temporary id. Gives it, or null when there is none.
     */
    public Dialog openTempDialog(String tempDialogId, String dialogId, String conversationId) {
        // Removing it under the temporary id first means the dialog is never cached under both
        // ids.
        Dialog dialog = dialogs.remove(tempDialogId);
        if (dialog == null) {
            return null;
        }
        // The same object is renamed in place, so activeDialog, if it points here, sees the server
        // ids at once.
        dialog.setDialogId(dialogId);
        dialog.setConversationId(conversationId);
        dialog.setState(DialogState.OPEN);
        dialogs.put(dialogId, dialog);
        DatabaseExecutor.execute(() -> {
            ContentValues values = new ContentValues();
            values.put("dialog_id", dialogId);
            values.put("conversation_id", conversationId);
            values.put("state", DialogState.OPEN.ordinal());
            // The row is matched by its temporary id, so this must run before anything renames or
            // deletes the TEMP_DIALOG row; the messages are moved only after the row update,
            // within the same task.
            getTable().update(values, "dialog_id=?", new String[]{tempDialogId});
            controller.dataStore.moveMessages(tempDialogId, dialogId);
        });
        return dialog;
    }

    public void updateDialogState(String dialogId, DialogState state) {
        // Memory changes only for a cached dialog, while the table update runs whether or not it
        // is cached.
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
        // The in-memory sequence is only raised.
        if (dialog != null && sequence > dialog.getLastServerSequence()) {
            dialog.setLastServerSequence(sequence);
        }
        DatabaseExecutor.execute(() -> {
            ContentValues values = new ContentValues();
            values.put("last_server_sequence", sequence);
            // The condition on last_server_sequence makes the table only raise too: a stored 7
            // with an incoming 5 leaves 7.
            getTable().update(values, "dialog_id=? and last_server_sequence<?", new String[]{dialogId, String.valueOf(sequence)});
        });
    }

    /**
     * Stamps the time of the target's new (temporary) dialog; with none open, a QUEUED TEMP_DIALOG
     * is made the active one, for a file's message waiting for its upload.
     */
    public void setDialogTime(String targetId, String brandId, long time) {
        // Only the dialog under TEMP_DIALOG is considered; a closed one is replaced by a fresh
        // pending dialog.
        Dialog dialog = getDialogById("TEMP_DIALOG");
        if (dialog == null || dialog.getState() == DialogState.CLOSE) {
            // A requestId of -1 is passed here. updateDialogState's table update matches by
            // dialog_id, so it depends on the insert queued by createPendingDialog running first.
            createPendingDialog(targetId, brandId, -1);
            updateDialogState("TEMP_DIALOG", DialogState.QUEUED);
            dialog = getDialogById("TEMP_DIALOG");
        }
        // Memory is stamped only when the temporary dialog belongs to this target, and the table
        // update below is filtered by target_id the same way.
        if (dialog != null && targetId.equals(dialog.getTargetId())) {
            dialog.setStartTimestamp(time);
        }
        DatabaseExecutor.execute(() -> {
            ContentValues values = new ContentValues();
            values.put("start_timestamp", time);
            getTable().update(values, "dialog_id=? and target_id=?", new String[]{"TEMP_DIALOG", targetId});
        });
    }

    /** Reads the brand's last dialog from the database (getLastConversation then gives it). */
    public void loadLastConversation(String brandId) {
        // Reads on the calling thread; rows come oldest first, so the last one is the brand's
        // newest dialog.
        ArrayList<Dialog> rows = readDialogs("brand_id=?", brandId);
        lastConversation = rows.isEmpty() ? null : rows.get(rows.size() - 1);
        if (lastConversation != null) {
            // putIfAbsent returns the dialog already cached, if any, so lastConversation and the
            // map end up sharing one object.
            Dialog known = dialogs.putIfAbsent(lastConversation.getDialogId(), lastConversation);
            lastConversation = known != null ? known : lastConversation;
            // A closed last dialog leaves activeDialog as it was.
            if (lastConversation.isOpen()) {
                activeDialog = lastConversation;
            }
        }
    }

    public Dialog getLastConversation() {
        return lastConversation;
    }

    /** The brand's dialogs still open or pending when its session starts are closed. */
    public void markClosed(String brandId) {
        for (Dialog dialog : dialogs.values()) {
            // Only PENDING and QUEUED dialogs of the brand are closed, in memory and by the
            // matching IN clause in the table. brandId must not be null.
            if (brandId.equals(dialog.getBrandId())
                    && (dialog.getState() == DialogState.PENDING || dialog.getState() == DialogState.QUEUED)) {
                dialog.setState(DialogState.CLOSE);
            }
        }
        DatabaseExecutor.execute(() -> {
            ContentValues values = new ContentValues();
            values.put("state", DialogState.CLOSE.ordinal());
            getTable().update(values, "brand_id=? and state in (?, ?)", new String[]{brandId,
                    String.valueOf(DialogState.PENDING.ordinal()), String.valueOf(DialogState.QUEUED.ordinal())});
        });
    }

    /**
     * Queries the messages of the dialog from the server: an open dialog's events from its last
     * sequence on the socket (a dialog subscribed already is not asked again), a closed one's from
     * the history service.
     */
    public void queryMessages(String dialogId, ArrayList<String> eventIds, boolean fromLastSequence, boolean isPersistent,
                              ResponseCallback<Dialog, Exception> callback) {
        Dialog dialog = getDialogById(dialogId);
        // Only cached dialogs can be queried; one known only to the table must first be loaded,
        // for example by loadDialogsByConversationId.
        if (dialog == null) {
            callback.onError(new IllegalArgumentException("No dialog " + dialogId));
            return;
        }
        // An open dialog is queried from its last sequence when fromLastSequence is set, otherwise
        // with -1. A dialog that is not open goes to IncaQueryTask instead.
        DialogCommand query = dialog.isOpen()
                ? new QueryMessagesUmsCommand(controller, dialog.getBrandId(), dialog.getConversationId(), dialogId,
                        fromLastSequence ? dialog.getLastServerSequence() : -1, isPersistent)
                : new IncaQueryTask(controller, dialog.getBrandId(), dialog.getConversationId(), dialogId, isPersistent);
        query.setCallback(new SimpleTaskListener() {
            @Override
            public void onSuccess() {
                // The callback gets the dialog object looked up when the query started.
                callback.onSuccess(dialog);
            }

            @Override
            public void onFailure(ServerRequestType requestType, Throwable throwable) {
                // Any failure is wrapped in a new Exception, and the request type is not passed
                // on.
                callback.onError(new Exception(throwable));
            }
        });
        query.execute();
    }

    public DatabaseCommand<Integer> deleteDialogsForBrand(String brandId) {
        // Only table rows are deleted, and the command yields the count that delete returns;
        // dialogs in memory stay cached.
        return new DatabaseCommand<>(() -> getTable().delete("brand_id=?", new String[]{brandId}));
    }

    /** Deletes the brand's closed dialogs. */
    public DatabaseCommand<Integer> deleteDialogsHistory(String brandId) {
        // Only rows whose state ordinal equals CLOSE are deleted; open, pending and queued rows of
        // the brand stay.
        return new DatabaseCommand<>(() -> getTable().delete("brand_id=? and state=?",
                new String[]{brandId, String.valueOf(DialogState.CLOSE.ordinal())}));
    }

    /** Forgets the dialogs kept in memory. */
    public void clearAll() {
        // Only memory is cleared: table rows and lastConversation remain.
        dialogs.clear();
        activeDialog = null;
    }

    /** Resets the stored dialogs' state after a consumer swap. */
    public void resetDialogs() {
        lastConversation = null;
        for (Dialog dialog : dialogs.values()) {
            // Only memory is reset. With -1 cached, the next updateSequence or updateDialog takes
            // any incoming sequence, while the table keeps its stored values.
            dialog.setLastServerSequence(-1);
        }
    }
}
