package app.core.messaging.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.evdedex.infra.database.BaseDbAccessor;
import com.evdedex.infra.database.DatabaseCommand;
import com.evdedex.infra.database.DatabaseExecutor;
import com.evdedex.infra.log.Logger;

import app.conversation.InvitationState;
import app.conversation.data.types.AcceptStatus;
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

    /** The secure form invitations, by invitation id. */
    public static class FormStore {
        private final Map<String, InvitationState> forms = new ConcurrentHashMap<>();

        public InvitationState findForm(String invitationId) {
            return invitationId != null ? forms.get(invitationId) : null;
        }

        /** Gives the known form its submission id and URL. */
        public void saveForm(String invitationId, String submissionId, String formUrl) {
            InvitationState form = findForm(invitationId);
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
    }

    /** Records the requests sent for messages, until their answer comes. */
    public class RequestTracker {
        public void track(ActionType action, int requestId, String brandId, String dialogId, String eventId) {
            Logger.INSTANCE.debug(TAG, action + " request " + requestId + " for event " + eventId + " of dialog " + dialogId);
            pendingMessages.put(requestId, eventId);
        }
    }

    /** Cleans up the conversations whose messages were all acknowledged. */
    public interface AcknowledgedCleaner {
        void a();
    }

    private final MessagingController controller;
    public final FormStore formStore = new FormStore();
    /** The event ids of the messages being published, by request id. */
    public final Map<Integer, String> pendingMessages = new ConcurrentHashMap<>();
    public final RequestTracker requestTracker = new RequestTracker();

    public DataStore(MessagingController controller) {
        super("messages");
        this.controller = controller;
    }

    /**
     * Stores a message. A message whose event id is already stored updates that row (when
     * updateIfExists) and the command gives -1; otherwise it gives the new row id.
     */
    public DatabaseCommand<Long> addMessage(ChatMessage message, boolean updateIfExists) {
        return new DatabaseCommand<>(() -> {
            // TODO stores: insert the message row (or update the row of its event id) and broadcast the change.
            throw new UnsupportedOperationException("TODO stores: add message");
        });
    }

    public DatabaseCommand<ChatMessage> getMessageAsync(String eventId) {
        return new DatabaseCommand<>(() -> {
            // TODO stores: read the message row of the event id into a ChatMessage (null when none).
            throw new UnsupportedOperationException("TODO stores: read message");
        });
    }

    public DatabaseCommand<Long> getMessageRowId(String eventId) {
        return new DatabaseCommand<>(() -> {
            try (Cursor cursor = getTable().query(new String[]{"_id"}, "eventId=?", new String[]{eventId}, null, null, null)) {
                return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1L;
            }
        });
    }

    public void updateMessageState(long rowId, ChatMessage.MessageState state) {
        DatabaseExecutor.execute(() -> updateStatus("_id=?", new String[]{String.valueOf(rowId)}, state));
    }

    public void updateMessageState(String eventId, ChatMessage.MessageState state) {
        DatabaseExecutor.execute(() -> updateStatus("eventId=?", new String[]{eventId}, state));
    }

    public void updateEventStates(List<String> eventIds, ChatMessage.MessageState state) {
        for (String eventId : eventIds) {
            updateMessageState(eventId, state);
        }
    }

    private void updateStatus(String where, String[] args, ChatMessage.MessageState state) {
        ContentValues values = new ContentValues();
        values.put("status", state.ordinal());
        getTable().update(values, where, args);
        // TODO stores: broadcast the message's new state to the conversation screen.
    }

    public DatabaseCommand<Void> setMessageDialogId(long rowId, String dialogId) {
        return new DatabaseCommand<>(() -> {
            ContentValues values = new ContentValues();
            values.put("dialogId", dialogId);
            getTable().update(values, "_id=?", new String[]{String.valueOf(rowId)});
            return null;
        });
    }

    /** Links the message row to its file row. */
    public DatabaseCommand<Void> setMessageFileId(long rowId, long fileId) {
        return new DatabaseCommand<>(() -> {
            // TODO stores: link the message row to the file row (files.relatedMessageRowID).
            throw new UnsupportedOperationException("TODO stores: link message and file");
        });
    }

    /** The published message got its sequence: the row is marked sent. */
    public void markMessageSent(String eventId, int sequence) {
        // TODO stores: set the row's server sequence and its sent state, and broadcast the change.
        throw new UnsupportedOperationException("TODO stores: mark message sent");
    }

    /** The brand's messages still pending when its session starts are marked failed. */
    public void markFailed(String brandId) {
        // TODO stores: set the brand's PENDING/QUEUED messages to ERROR.
        throw new UnsupportedOperationException("TODO stores: mark pending messages failed");
    }

    /** Tells the conversation screen that the history sync ended. */
    public void notifyFetchHistoryEnded(boolean success) {
        // TODO stores: broadcast the end of the history fetch to the conversation screen.
        throw new UnsupportedOperationException("TODO stores: history fetch ended");
    }

    /** A command that runs once the writes queued before it are done. */
    public DatabaseCommand<Void> createSyncCommand() {
        return new DatabaseCommand<>(() -> null);
    }

    public DatabaseCommand<Integer> deleteAllData(String brandId) {
        return new DatabaseCommand<>(() -> {
            // TODO stores: delete all the brand's messages (and their files) and give the count.
            throw new UnsupportedOperationException("TODO stores: delete all data");
        });
    }

    public DatabaseCommand<Integer> deleteHistory(String brandId) {
        return new DatabaseCommand<>(() -> {
            // TODO stores: delete the messages of the brand's closed conversations and give the count.
            throw new UnsupportedOperationException("TODO stores: delete history");
        });
    }

    public void clearBrandMessages(String brandId) {
        // TODO stores: delete the brand's messages after a consumer swap.
        throw new UnsupportedOperationException("TODO stores: clear brand messages");
    }

    public void clearPendingMessages() {
        pendingMessages.clear();
    }

    public void clearForms() {
        formStore.clear();
    }

    /** Drops the forms that were submitted. */
    public void clearSubmitted() {
        // TODO stores: drop the submitted forms.
        throw new UnsupportedOperationException("TODO stores: clear submitted forms");
    }

    public AcknowledgedCleaner getAcknowledgedCleaner() {
        return () -> {
            // TODO stores: remove the conversations whose messages were all acknowledged.
            throw new UnsupportedOperationException("TODO stores: clean acknowledged conversations");
        };
    }

    /** The form's status changed: its message in the conversation shows the new status. */
    public void updateFormStatus(InvitationState form, AcceptStatus status) {
        // TODO stores: update the form invitation message's state and send the status to the agent (DeliveryStatusUpdateCommand).
        throw new UnsupportedOperationException("TODO stores: update form status");
    }
}
