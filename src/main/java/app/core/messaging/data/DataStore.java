/*
 * Wraps the messages table through BaseDbAccessor. Its queries and updates either return
 * DatabaseCommand objects that the caller executes, or are queued directly on DatabaseExecutor.
 * Brand-wide statements go through subqueries on the dialogs table, because message rows hold only
 * a dialog id. Two in-memory maps sit alongside the table: pendingMessages, which RequestTracker
 * fills and clearPendingMessages or the AcknowledgedCleaner empties, and the FormStore of
 * invitations. Form status changes and brand clears reach into other stores through the
 * MessagingController.
 */
package app.core.messaging.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.evdedex.infra.database.BaseDbAccessor;
import com.evdedex.infra.database.DatabaseCommand;
import com.evdedex.infra.database.DatabaseExecutor;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.LocalBroadcast;

import app.conversation.Dialog;
import app.conversation.InvitationState;
import app.conversation.data.types.AcceptStatus;
import app.conversation.data.types.DialogState;
import app.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;
import app.sdk.messaging.network.tracking.ActionType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The messages of the conversations (the "messages" table), the messages being published, and
 * the secure forms the agents sent.
 */
public class DataStore extends BaseDbAccessor {
    private static final String TAG = "DataStore";
    /** The messages of the brand's dialogs (the messages table keeps only the dialog id). */
    private static final String OF_BRAND = "dialogId in (select dialog_id from dialogs where brand_id=?)";
    /**
     * Same as OF_BRAND but limited to dialogs in one state. The second argument is a DialogState
     * ordinal as text; for example, CLOSE gives "1".
     */
    private static final String OF_BRAND_CLOSED = "dialogId in (select dialog_id from dialogs where brand_id=? and state=?)";

    /** The secure form invitations, by invitation id. */
    public static class FormStore {
        /**
         * findForm checks for null before the lookup, because ConcurrentHashMap rejects null keys.
         */
        private final Map<String, InvitationState> forms = new ConcurrentHashMap<>();

        public InvitationState findForm(String invitationId) {
            return invitationId != null ? forms.get(invitationId) : null;
        }

        /** Keeps an agent's invitation; one already known keeps its state. */
        public void addForm(InvitationState form) {
            // putIfAbsent keeps the first object for an id, so a repeated invitation does not
            // reset its submission id, URL or status.
            forms.putIfAbsent(form.getInvitationId(), form);
        }

        /** Gives the known form its submission id and URL. */
        public void saveForm(String invitationId, String submissionId, String formUrl) {
            InvitationState form = findForm(invitationId);
            // An unknown invitation id is ignored without notice.
            if (form != null) {
                form.setSubmissionId(submissionId);
                form.setUrl(formUrl);
            }
        }

        public void setSubmissionId(String invitationId, String submissionId) {
            InvitationState form = findForm(invitationId);
            if (form != null) {
                form.setSubmissionId(submissionId);
            }
        }

        void clear() {
            forms.clear();
        }

        void clearSubmitted() {
            // Only SUBMITTED forms are removed; forms in any other status stay.
            forms.values().removeIf(form -> form.getStatus() == InvitationState.Status.SUBMITTED);
        }
    }

    /** Records the requests sent for messages, until their answer comes. */
    public class RequestTracker {
        /**
         * Only the request id and the event id are kept; action, brand and dialog appear only in
         * the debug log. Because this is an inner, non-static class, it writes into this store's
         * pendingMessages.
         */
        public void track(ActionType action, int requestId, String brandId, String dialogId, String eventId) {
            Logger.INSTANCE.debug(TAG, action + " request " + requestId + " for event " + eventId + " of dialog " + dialogId);
            // A reused request id overwrites the earlier event id.
            pendingMessages.put(requestId, eventId);
        }
    }

    /** Forgets the messages still tracked as being published: no answer will acknowledge them. */
    public interface AcknowledgedCleaner {
        void clear();
    }

    private final MessagingController controller;
    public final FormStore formStore = new FormStore();
    /** The event ids of the messages being published, by request id. */
    public final Map<Integer, String> pendingMessages = new ConcurrentHashMap<>();
    public final RequestTracker requestTracker = new RequestTracker();

    public DataStore(MessagingController controller) {
        // Binds the base accessor to the "messages" table, which every getTable call below works
        // on.
        super("messages");
        this.controller = controller;
    }

    /**
     * Stores a message. A message whose event id is already stored updates that row (when
     * updateIfExists) and the command gives -1; otherwise it gives the new row id.
     */
    public DatabaseCommand<Long> addMessage(ChatMessage message, boolean updateIfExists) {
        // The row is written only when the returned command is executed; the message object then
        // receives its row id.
        return new DatabaseCommand<>(() -> {
            ContentValues values = new ContentValues();
            values.put("eventId", message.getEventId());
            values.put("serverSequence", message.getServerSequence());
            values.put("dialogId", message.getDialogId());
            values.put("text", message.getText());
            values.put("contentType", message.getContentType());
            values.put("type", message.getMessageType().ordinal());
            values.put("status", message.getMessageState().ordinal());
            values.put("originatorId", message.getOriginatorId());
            values.put("timeStamp", message.getTimestamp());
            // The text is stored as given and marked as unencrypted.
            values.put("encryptVer", EncryptionVersion.NONE.ordinal());
            values.put("metadata", message.getMetadata());
            // With updateIfExists, the same values serve as both the insert and the update,
            // matched by event id; otherwise insertOrReplace writes the row.
            long rowId = updateIfExists
                    ? getTable().insertOrUpdateInTransaction(values, values, "eventId=?", new String[]{message.getEventId()})
                    : getTable().insertOrReplace(values);
            // The returned id is also set on the message, including -1 when an existing row was
            // updated.
            message.setRowId(rowId);
            return rowId;
        });
    }

    /** The message row of the event id, null when there is none. */
    public DatabaseCommand<ChatMessage> getMessageAsync(String eventId) {
        return new DatabaseCommand<>(() -> {
            try (Cursor cursor = getTable().query(null, "eventId=?", new String[]{eventId}, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                // The stored encryption version decides how the text is decrypted. The rebuilt
                // message then says NONE, because its text is now plain.
                EncryptionVersion encryption = EncryptionVersion.fromInt(cursor.getInt(cursor.getColumnIndex("encryptVer")));
                // Type and status come back by ordinal index into values(), so reordering either
                // enum would misread stored rows.
                ChatMessage message = new ChatMessage(cursor.getString(cursor.getColumnIndex("originatorId")),
                        com.evdedex.infra.encryption.Encryption.decrypt(encryption, cursor.getString(cursor.getColumnIndex("text"))),
                        cursor.getLong(cursor.getColumnIndex("timeStamp")), cursor.getString(cursor.getColumnIndex("dialogId")), eventId,
                        ChatMessage.MessageType.values()[cursor.getInt(cursor.getColumnIndex("type"))],
                        ChatMessage.MessageState.values()[cursor.getInt(cursor.getColumnIndex("status"))],
                        cursor.getInt(cursor.getColumnIndex("serverSequence")), cursor.getString(cursor.getColumnIndex("contentType")),
                        EncryptionVersion.NONE);
                message.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
                message.setMetadata(cursor.getString(cursor.getColumnIndex("metadata")));
                return message;
            }
        });
    }

    public DatabaseCommand<Long> getMessageRowId(String eventId) {
        return new DatabaseCommand<>(() -> {
            try (Cursor cursor = getTable().query(new String[]{"_id"}, "eventId=?", new String[]{eventId}, null, null, null)) {
                // No matching row gives -1.
                return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1L;
            }
        });
    }

    /**
     * Both overloads queue the write on DatabaseExecutor and return at once, without a result.
     */
    public void updateMessageState(long rowId, ChatMessage.MessageState state) {
        DatabaseExecutor.execute(() -> updateStatus("_id=?", new String[]{String.valueOf(rowId)}, state));
    }

    public void updateMessageState(String eventId, ChatMessage.MessageState state) {
        DatabaseExecutor.execute(() -> updateStatus("eventId=?", new String[]{eventId}, state));
    }

    public void updateEventStates(List<String> eventIds, ChatMessage.MessageState state) {
        for (String eventId : eventIds) {
            // Each id becomes its own queued update rather than part of one statement.
            updateMessageState(eventId, state);
        }
    }

    private void updateStatus(String where, String[] args, ChatMessage.MessageState state) {
        ContentValues values = new ContentValues();
        values.put("status", state.ordinal());
        getTable().update(values, where, args);
    }

    /** The agent's status (accepted, read) of the dialog's messages of these sequences. */
    public void updateSequenceStates(String dialogId, int[] sequences, ChatMessage.MessageState state) {
        // One queued task updates each sequence in turn; an empty array does nothing.
        DatabaseExecutor.execute(() -> {
            for (int sequence : sequences) {
                updateStatus("dialogId=? and serverSequence=?", new String[]{dialogId, String.valueOf(sequence)}, state);
            }
        });
    }

    public DatabaseCommand<Void> setMessageDialogId(long rowId, String dialogId) {
        return new DatabaseCommand<>(() -> {
            ContentValues values = new ContentValues();
            values.put("dialogId", dialogId);
            getTable().update(values, "_id=?", new String[]{String.valueOf(rowId)});
            return null;
        });
    }

    /** Moves the messages of a dialog to another dialog id; runs on the database thread. */
    public void moveMessages(String fromDialogId, String toDialogId) {
        // Called directly, unlike the queued updates. Every row of the old dialog id moves, and a
        // dialog id with no rows changes nothing.
        ContentValues values = new ContentValues();
        values.put("dialogId", toDialogId);
        getTable().update(values, "dialogId=?", new String[]{fromDialogId});
    }

    /** Links the message row to its file row. */
    public DatabaseCommand<Void> setMessageFileId(long rowId, long fileId) {
        return new DatabaseCommand<>(() -> {
            // The link is written by controller.stateManager, not in the messages table.
            controller.stateManager.linkMessage(fileId, rowId);
            return null;
        });
    }

    /** The published message got its sequence: the row is marked sent. */
    public void markMessageSent(String eventId, int sequence) {
        DatabaseExecutor.execute(() -> {
            ContentValues values = new ContentValues();
            values.put("serverSequence", sequence);
            values.put("status", ChatMessage.MessageState.RECEIVED.ordinal());
            // Only rows that are still PENDING, QUEUED or ERROR change. A row that is already
            // RECEIVED keeps its state, so a repeated acknowledgement changes nothing.
            getTable().update(values, "eventId=? and status in (?, ?, ?)", new String[]{eventId,
                    String.valueOf(ChatMessage.MessageState.PENDING.ordinal()), String.valueOf(ChatMessage.MessageState.QUEUED.ordinal()),
                    String.valueOf(ChatMessage.MessageState.ERROR.ordinal())});
        });
    }

    /** The brand's messages still pending when its session starts are marked failed. */
    public void markFailed(String brandId) {
        DatabaseExecutor.execute(() -> {
            ContentValues values = new ContentValues();
            values.put("status", ChatMessage.MessageState.ERROR.ordinal());
            // Only the PENDING and QUEUED rows of the brand's dialogs become ERROR; rows in any
            // other state stay as they are.
            getTable().update(values, OF_BRAND + " and status in (?, ?)", new String[]{brandId,
                    String.valueOf(ChatMessage.MessageState.PENDING.ordinal()), String.valueOf(ChatMessage.MessageState.QUEUED.ordinal())});
        });
    }

    /**
     * Tells the conversation screen that the history sync ended: the local broadcast
     * BROADCAST_FETCH_HISTORY_ENDED with FETCH_HISTORY_SUCCESS.
     */
    public void notifyFetchHistoryEnded(boolean success) {
        Logger.INSTANCE.debug(TAG, "History fetch ended, success = " + success);
        Bundle bundle = new Bundle();
        bundle.putBoolean("FETCH_HISTORY_SUCCESS", success);
        LocalBroadcast.send("BROADCAST_FETCH_HISTORY_ENDED", bundle);
    }

    /** A command that runs once the writes queued before it are done. */
    public DatabaseCommand<Void> createSyncCommand() {
        return new DatabaseCommand<>(() -> null);
    }

    public DatabaseCommand<Integer> deleteAllData(String brandId) {
        // Deletes every message of the brand's dialogs, whatever its state, and gives the count.
        return new DatabaseCommand<>(() -> getTable().delete(OF_BRAND, new String[]{brandId}));
    }

    /** Deletes the messages of the brand's closed dialogs. */
    public DatabaseCommand<Integer> deleteHistory(String brandId) {
        return new DatabaseCommand<>(() -> getTable().delete(OF_BRAND_CLOSED,
                new String[]{brandId, String.valueOf(DialogState.CLOSE.ordinal())}));
    }

    /**
     * After a consumer swap: the old consumer's messages of the brand go, and with them its
     * dialogs and conversations.
     */
    public void clearBrandMessages(String brandId) {
        DatabaseExecutor.execute(() -> {
            // Messages go first, while the dialogs table still lists the brand's dialog ids that
            // OF_BRAND selects from. Deleting the dialogs first would leave their messages behind.
            int messages = getTable().delete(OF_BRAND, new String[]{brandId});
            // The dialog and conversation deletes go through their own stores, and their counts
            // are only logged.
            int dialogs = controller.dialogStore.deleteDialogsForBrand(brandId).getData();
            int conversations = controller.conversationStore.deleteByTarget(brandId).getData();
            Logger.INSTANCE.debug(TAG, "Cleared brand " + brandId + ": " + messages + " messages, " + dialogs + " dialogs, "
                    + conversations + " conversations");
        });
    }

    public void clearPendingMessages() {
        pendingMessages.clear();
    }

    public void clearForms() {
        formStore.clear();
    }

    /** Drops the forms that were submitted. */
    public void clearSubmitted() {
        formStore.clearSubmitted();
    }

    public AcknowledgedCleaner getAcknowledgedCleaner() {
        // The cleaner clears the same map as clearPendingMessages.
        return pendingMessages::clear;
    }

    /** The form's status changed: its message in the conversation shows the new status. */
    public void updateFormStatus(InvitationState form, AcceptStatus status) {
        // The AcceptStatus name must match a MessageState constant, because valueOf throws
        // IllegalArgumentException otherwise.
        controller.updatePciState(form.getInvitationId(), form.getDialogId(), ChatMessage.MessageType.AGENT_FORM,
                ChatMessage.MessageState.valueOf(status.name()));
        // The agent hears it as the status of the invitation's event, while its dialog is open.
        getMessageAsync(form.getEventId()).setSuccessCallback(invitation -> {
            Dialog dialog = controller.dialogStore.getDialogById(form.getDialogId());
            // Nothing is sent when the invitation row is missing, the dialog is unknown, or the
            // dialog is no longer open; the local status has already changed either way.
            if (invitation != null && dialog != null && dialog.isOpen()) {
                // The server sequence of the invitation's row identifies which event the status
                // answers.
                controller.sendFormAnswer(dialog.getBrandId(), dialog.getConversationId(), dialog.getDialogId(),
                        invitation.getServerSequence(), status, null);
            }
        }).execute();
    }
}
