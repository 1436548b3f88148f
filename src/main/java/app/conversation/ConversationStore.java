/*
 * Keeps an in-memory cache of conversations in step with the conversations table. It turns server
 * reports (open, close, time to respond, request counters) into cache and row changes, and
 * announces them through LocalBroadcast. Most public methods first find the target's cached
 * conversation and change it on the caller's thread. The DB work is then either queued with
 * DatabaseExecutor.execute or returned as a DatabaseCommand that the caller must run. A
 * conversation with the id "TEMP_CONVERSATION" stands in until the server gives an id, and
 * createTemp moves it to that id. The two maps, pendingUpdates and timesToRespond are the state
 * that these methods share.
 */
package app.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.evdedex.infra.database.BaseDbAccessor;
import com.evdedex.infra.database.DatabaseCommand;
import com.evdedex.infra.database.DatabaseExecutor;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.messaging.MessagingIntegers;
import com.evdedex.infra.utils.SharedValue;
import com.evdedex.infra.utils.LocalBroadcast;

import app.conversation.data.types.ConversationInfo;
import app.conversation.data.types.ConversationState;
import app.conversation.data.types.CloseReason;
import app.conversation.data.types.TtrType;
import app.conversation.fetch.FetchConversationManager;
import app.messaging.MessagingController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Conversations are indexed in memory twice, by target id and by conversation id, over the
 * "conversations" table. Memory changes happen on the caller's thread. Most DB writes run later in
 * lambdas passed to DatabaseExecutor.execute, so memory can briefly be ahead of the DB.
 */
public class ConversationStore extends BaseDbAccessor {

    /**
     * Holds at most one conversation per target id, and putInMaps replaces the earlier one. A
     * replaced conversation leaves this map but can stay in conversationsById.
     */
    private Map<String, Conversation> conversationsByTarget;
    /**
     * Keyed by conversation id. getByTargetId and findByConversationId fill it lazily. Every
     * temporary conversation shares the key "TEMP_CONVERSATION", so this map holds only one
     * temporary conversation, whatever its target.
     */
    private Map<String, Conversation> conversationsById;
    /**
     * Conversation ids added by trackUpdate and removed by decrementRequests; hasPendingRequests
     * reads it.
     */
    private HashSet<String> pendingUpdates;
    /**
     * Used only by trackUpdate, to ask for a refresh of a conversation that closeConversation
     * changed.
     */
    private FetchConversationManager conversationDao;
    /**
     * Written and read only through setEventTimestamp and getEventTimestamp.
     */
    private SharedValue<Long> eventTimestamp;
    /**
     * Per target, the time to respond of its open conversation (ms; a manual estimate before the
     * TTR) and the time its answer is delayed till (epoch ms; 0 or less for none), as the server
     * last told them.
     */
    private final Map<String, long[]> timesToRespond = new ConcurrentHashMap<>();

    /**
     * Gives access to dialogStore, connectionHandler and uiEventNotifier, which this class uses.
     */
    protected final MessagingController sdk;

    /**
     * The table name goes to the base accessor that backs getTable(). The maps start empty and
     * nothing is read from the DB until a lookup asks for it.
     */
    public ConversationStore(MessagingController sdk) {
        super("conversations");
        conversationsByTarget = new HashMap<>();
        conversationsById = new HashMap<>();
        pendingUpdates = new HashSet<>();
        eventTimestamp = new SharedValue<>();

        this.sdk = sdk;
        conversationDao = new FetchConversationManager(sdk);
    }

    /**
     * A cached conversation decides the answer alone: it is returned only when OPEN or PENDING,
     * and a closed one gives null with no DB fallback. Only on a cache miss is the newest OPEN or
     * PENDING row (highest _id) read. That row is not put in the maps.
     */
    private Conversation findActiveByTarget(String targetId) {
        Conversation current = conversationsByTarget.get(targetId);
        if(current != null) {
            return current.getState() == ConversationState.OPEN
                    || current.getState() == ConversationState.PENDING
                    ? current
                    : null;
        }

        // States are stored as enum ordinals, so the bind arguments are the ordinals as strings.
        String openAsString = String.valueOf(ConversationState.OPEN.ordinal());
        String pendingAsString = String.valueOf(ConversationState.PENDING.ordinal());

        String selectQuery = "target_id=? and state in (?, ?)";

        String limit = " desc limit 1";

        String orderBy = " order by _id" + limit;

        // The ORDER BY and LIMIT are joined into the selection, giving "target_id=? and state in
        // (?, ?) order by _id desc limit 1", because the query call gets null for its order and
        // limit arguments.
        String whereClause = selectQuery + orderBy;

        Cursor cursor = getTable().query(null,
                whereClause, new String[]{targetId , openAsString , pendingAsString}, null, null, null);

        // readFirst closes the cursor and yields null when no row matched.
        return readFirst(cursor);
    }

    /**
     * Same lookup as getByTargetId. A cached conversation whose id is missing from
     * conversationsById is added there as well.
     */
    private Conversation getCached(String targetId) {
        Conversation fromMap = conversationsByTarget.get(targetId);
        if (fromMap != null) {
            String id = fromMap.getConversationId();
            if (id != null && conversationsById.get(id) == null) {
                conversationsById.put(id, fromMap);
            }
        }
        return fromMap;
    }

    /**
     * Reads the cache only and never the DB, so it returns null for a target that nothing has put
     * in memory. As a side effect it backfills conversationsById when the cached conversation has
     * an id that map lacks.
     */
    public Conversation getByTargetId(String targetId) {
        Conversation fromMap = conversationsByTarget.get(targetId);
        if (fromMap != null) {
            String id = fromMap.getConversationId();
            if (id != null && conversationsById.get(id) == null) {
                conversationsById.put(id, fromMap);
            }
        }
        return fromMap;
    }

    /**
     * The argument is used as a conversationsByTarget key.
     */
    public Conversation getConversation(String brandId) {
        return getByTargetId(brandId);
    }

    /**
     * A hit in conversationsById is returned without checking targetId. The DB query needs both
     * the target and the conversation id to match. DB results are not cached.
     */
    private Conversation findByConversationAndTarget(String conversationId, String targetId) {
        Conversation fromMap = conversationsById.get(conversationId);
        if(fromMap != null) {
            return fromMap;
        }

        String selectQuery = "target_id=? and conversation_id=? ";

        Cursor cursor = getTable().query(null,
                selectQuery,
                new String[]{targetId, conversationId},
                null, null, null);

        return readFirst(cursor);
    }

    /**
     * Looks in memory only. It checks the id map first, then scans the target map and backfills
     * the id map on a match. It returns null when neither holds the id. conversationId must not be
     * null, since equals is called on it.
     */
    private Conversation findByConversationId(String conversationId) {
        Conversation fromMap = conversationsById.get(conversationId);
        if(fromMap != null) {
            return fromMap;
        }

        for (Map.Entry<String, Conversation> entry : conversationsByTarget.entrySet()) {
            Conversation iter = entry.getValue();
            if (conversationId.equals(iter.getConversationId())) {
                conversationsById.put(conversationId, iter);
                return iter;
            }
        }

        return fromMap;
    }

    /**
     * Reads the DB directly and skips both maps. The result is not cached.
     */
    private Conversation loadByConversationId(String conversationId) {
        String query = "select * from conversations where conversation_id = ?";
        Cursor cursor = getTable().rawQuery(query, conversationId);

        return cursor != null ? readFirst(cursor) : null;
    }

    /**
     * Gives an empty list when no row of the brand has a positive counter, and null only when the
     * cursor itself is null. try-with-resources closes the cursor on every path.
     */
    private List<Conversation> loadConcurrentRequests(String brandId) {

        String query = "select * from conversations where brand_id = ? and concurrent_requests_counter > 0 ";

        try (Cursor cursor = getTable().rawQuery(query,
                brandId)) {

            if (cursor != null) {
                List<Conversation> conversationList = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    conversationList.add(new Conversation(cursor));
                }

                return conversationList;
            }
        }
        return null;
    }


    /**
     * Builds a Conversation from the first row only. It closes the cursor whether or not a row
     * existed, and returns null for a null or empty cursor.
     */
    private static Conversation readFirst(Cursor cursor) {
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return new Conversation(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The id is marked pending before the refresh is requested, and hasPendingRequests reports
     * true until decrementRequests removes it.
     */
    private void trackUpdate(Conversation conversation) {
        pendingUpdates.add(conversation.getConversationId());
        conversationDao.refreshConversation(conversation);
    }

    /**
     * TIMEOUT and SYSTEM count as automatic closes, and applyCsatExpiry turns CSAT off for them.
     */
    private boolean isAutoCloseReason(CloseReason closeReason) {
        return closeReason == CloseReason.TIMEOUT || closeReason == CloseReason.SYSTEM;
    }

    /**
     * notifyClosedAsync and closeConversation send this on each of their broadcasting paths. The
     * agent id may be an empty string when no dialog was found.
     */
    private static void broadcastAutoClosed(Conversation conversation, String primaryConsumerId) {
        Bundle bundle = new Bundle();
        bundle.putString("CONVERSATION_TARGET_ID", conversation.getTargetId());
        bundle.putString("CONVERSATION_ID", conversation.getConversationId());
        bundle.putString("CONVERSATION_ASSIGNED_AGENT", primaryConsumerId);

        Logger.INSTANCE.debug("AmsConversations", "Sending Conversation autoClosed update with : " + bundle);
        LocalBroadcast.send("BROADCAST_UPDATE_CONVERSATION_CLOSED", bundle);
    }

    /**
     * Carries the state ordinal and the CSAT value, so receivers see whether CSAT is to be shown.
     */
    private static void broadcastCsatUpdate(Conversation conversation, String primaryConsumerId) {
        Bundle bundle = new Bundle();
        bundle.putString("CONVERSATION_TARGET_ID", conversation.getTargetId());
        bundle.putString("CONVERSATION_ID", conversation.getConversationId());
        bundle.putInt("CONVERSATION_STATE", conversation.getState().ordinal());
        bundle.putString("CONVERSATION_ASSIGNED_AGENT", primaryConsumerId);
        bundle.putInt("CONVERSATION_SHOWED_CSAT", conversation.getCsatStatus().getValue());

        Logger.INSTANCE.debug("AmsConversations", "Sending Conversation CSAT update with : " + bundle);
        LocalBroadcast.send("BROADCAST_UPDATE_CSAT_CONVERSATION", bundle);
    }

    /**
     * Runs inside an executor lambda. start_timestamp is the time of the insert, not of the
     * in-memory creation, and end_timestamp and csat_status are left to the table's defaults.
     */
    private void insertPendingConversation(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("brand_id", conversation.getBrandId());
        values.put("target_id", conversation.getTargetId());
        values.put("conversation_id", conversation.getConversationId());
        values.put("state", conversation.getState().ordinal());
        values.put("ttr_type", conversation.getTtrType().ordinal());
        values.put("request_id", conversation.getRequestId());
        values.put("unread_msg_count", -1);//temp conversation...does not have unread messages.
        values.put("start_timestamp", System.currentTimeMillis());

        getTable().insert(values);

        Logger.INSTANCE.debug("AmsConversations", "create New Pending Conversation - tempID = " + conversation.getConversationId());

        // The update broadcast follows the insert in the same lambda.
        broadcastUpdate(conversation);
    }

    private static void broadcastNewMessage(Conversation conversation) {
        Bundle bundle = new Bundle();
        bundle.putString("CONVERSATION_TARGET_ID", conversation.getTargetId());
        bundle.putString("CONVERSATION_ID", conversation.getConversationId());

        Logger.INSTANCE.debug("AmsConversations", "Sending Conversation update with : " + bundle);
        LocalBroadcast.send("BROADCAST_UPDATE_NEW_CONVERSATION_MSG", bundle);
    }

    private static void broadcastUpdate(Conversation conversation) {
        Bundle bundle = new Bundle();
        bundle.putString("CONVERSATION_TARGET_ID", conversation.getTargetId());
        bundle.putString("CONVERSATION_ID", conversation.getConversationId());
        bundle.putInt("CONVERSATION_STATE", conversation.getState().ordinal());

        Logger.INSTANCE.debug("AmsConversations", "Sending Conversation update with : " + bundle);
        LocalBroadcast.send("BROADCAST_UPDATE_CONVERSATION", bundle);
    }

    /**
     * Writes only to the DB and leaves the cache alone. The brand id also fills target_id, and the
     * row is LOCKED with request_id -1.
     */
    private void insertDummyRecord(String brandId, String conversationId, long startTimestamp) {
        ContentValues values = new ContentValues();
        values.put("brand_id", brandId);
        values.put("target_id", brandId);
        values.put("conversation_id", conversationId);
        values.put("state", ConversationState.LOCKED.ordinal());
        values.put("ttr_type", TtrType.NORMAL.ordinal());
        values.put("request_id", -1);
        values.put("unread_msg_count", -1);//temp conversation...does not have unread messages.
        values.put("start_timestamp", startTimestamp);

        getTable().insert(values);

        Logger.INSTANCE.debug("AmsConversations", "created dummy conversation for first message- startTime = " + startTimestamp);

    }

    /**
     * Carries only the target id, so receivers must look up the new count themselves.
     */
    private static void broadcastUnreadUpdate(Conversation conversation) {
        Bundle bundle = new Bundle();
        bundle.putString("CONVERSATION_TARGET_ID", conversation.getTargetId());

        Logger.INSTANCE.debug("AmsConversations", "Sending Conversation update with : " + bundle);
        LocalBroadcast.send("BROADCAST_UPDATE_UNREAD_MSG", bundle);
    }

    /**
     * Wraps findActiveByTarget. The lookup runs only when the caller runs the command, as
     * notifyClosedAsync does through getData.
     */
    public DatabaseCommand<Conversation> findActiveAsync(String targetId) {
        return new DatabaseCommand<>(() -> findActiveByTarget(targetId));
    }


    /**
     * Deferred form of findByConversationAndTarget; note the argument order is swapped for the
     * private method.
     */
    public DatabaseCommand<Conversation> findAsync(String targetId, String conversationId) {
        return new DatabaseCommand<>(() -> findByConversationAndTarget(conversationId, targetId));
    }

    public DatabaseCommand<Conversation> loadByConversationIdAsync(String conversationId) {
        return new DatabaseCommand<>(() -> loadByConversationId(conversationId));
    }

    /**
     * Deferred form of loadConcurrentRequests; the list may be empty, or null when no cursor came
     * back.
     */
    public DatabaseCommand<List<Conversation>> loadConcurrentAsync(String brandId) {
        return new DatabaseCommand<>(() -> loadConcurrentRequests(brandId));
    }

    /**
     * Its only caller passes a non-null conversation. The call then always replaces the cached
     * entry of the target and broadcasts BROADCAST_UPDATE_CONVERSATION.
     */
    private void setCurrent(String targetId, Conversation conversation) {
        if (getByTargetId(targetId) != null || conversation != null) {
            putInMaps(targetId, conversation);
            broadcastUpdate(conversation);
        }
    }

    /**
     * Unlike findActiveByTarget, this always reads the DB, even when a conversation is cached. It
     * replaces the cached entry with a new instance built from the row, so earlier references
     * leave the maps. The maps change on the executor thread, and nothing changes when no OPEN or
     * PENDING row exists.
     */
    public void setCurrentAsync(String targetId) {
        DatabaseExecutor.execute(() -> {
            String openAsString = String.valueOf(ConversationState.OPEN.ordinal());
            String pendingAsString = String.valueOf(ConversationState.PENDING.ordinal());

            String selectQuery = "target_id=? and state in (?, ?)";

            String limit = " desc limit 1";

            String orderBy = " order by _id" + limit;

            String whereClause = selectQuery + orderBy;

            Cursor cursor = getTable().query(null,
                    whereClause, new String[]{targetId , openAsString , pendingAsString}, null, null, null);

            Conversation conversation = readFirst(cursor);
            if (conversation != null) {
                Logger.INSTANCE.debug("AmsConversations",
                        "Setting current conversation for "
                                + targetId
                                + ". conversation id = "
                                + conversation.getConversationId());

                setCurrent(targetId,conversation);
            }
        });
    }

    /**
     * Deletes every row with the temporary id, whatever its target, and leaves the maps alone.
     */
    private Void deleteTempConversation() {

        getTable().delete("conversation_id=?",
                new String[]{"TEMP_CONVERSATION"});
        Logger.INSTANCE.debug("AmsConversations","Finished removing temp conversation");

        return null; //just to match the return type
    }

    /**
     * Does nothing when the target is not cached. The consumer hears of the request every time,
     * but the type is stored, and written to the DB, only when it changed. The DB write uses the
     * conversation id as read when the lambda runs.
     */
    public void updateTtrType(final String targetId, TtrType newTtrType, long requestId) {
        // Update in-memory cache
        Conversation conversation = getByTargetId(targetId);
        if (conversation != null) {
            conversation.getConsumer().onTtrTypeUpdated(targetId, requestId);

            if (newTtrType != conversation.getTtrType()) {
                conversation.setTtrType(newTtrType);
                DatabaseExecutor.execute(() -> updateTtrTypeInDb(newTtrType, conversation));
            }
        }
    }

    /**
     * In memory, a PENDING or QUEUED conversation is closed and stamped with the current time. The
     * DB lambda is queued even when nothing is cached. It closes only PENDING rows, matching
     * brand_id to targetId, and does not write an end timestamp.
     */
    public void closePending(String targetId) {
        // Update in-memory cache
        Conversation conversation = getByTargetId(targetId);
        if (conversation != null) {
            ConversationState state = conversation.getState();
            if (state == ConversationState.PENDING || state == ConversationState.QUEUED) {
                conversation.setState(ConversationState.CLOSE);
                conversation.setEndTimestamp(System.currentTimeMillis());
            }
        }

        // close in DB
        DatabaseExecutor.execute(() -> {
            ContentValues values = new ContentValues();
            values.put("state", ConversationState.CLOSE.ordinal());
            int updated = getTable().update(values,
                    "state =? AND brand_id = ?",
                    new String[]{String.valueOf(ConversationState.PENDING.ordinal()), targetId});

            Logger.INSTANCE.debug("AmsConversations",
                    String.format(Locale.ENGLISH,
                            "Updated %d pending conversation as Closed on DB",
                            updated));
        });
    }

    public void notifyClosedAsync(String targetId) {

        DatabaseExecutor.execute(() -> {
            Logger.INSTANCE.debug("AmsConversations",  "notifyClosedConversationFromDB");
            // The subquery picks the latest end_timestamp among the target's CLOSE rows. The outer
            // select matches on end_timestamp alone, and readFirst keeps the first match. Example:
            // closed rows ending at 100 and 200 give 200, and a row ending at 200 is returned.
            String query = "select * from conversations where end_timestamp = ( SELECT MAX ( end_timestamp ) from  conversations where brand_id = ? and state = ? )";

            Cursor cursor = getTable().rawQuery(query,
                    targetId,
                    ConversationState.CLOSE.ordinal());

            if (cursor != null) {
                try {
                    Conversation conversation = readFirst(cursor);
                    if (conversation != null) {
                        Logger.INSTANCE.debug("AmsConversations",  "notifyClosedConversationFromDB : " + conversation.getConversationId());
                        Logger.INSTANCE.debug("AmsConversations",  "notifyClosedConversationFromDB conversation.isShowedCSAT(): " + conversation.getCsatStatus());

                        // The agent comes from the active dialog, else from the first dialog of
                        // this conversation. It stays "" when there is neither.
                        Dialog dialog = sdk.dialogStore.getActiveDialog();
                        if (dialog == null) {
                            ArrayList<Dialog> dialogs = sdk.dialogStore.getDialogsByConversationId(conversation.getConversationId());
                            if (dialogs.size() != 0) {
                                dialog = dialogs.get(0);
                            }
                        }
                        String primaryConsumerId = "";
                        if (dialog != null) {
                            primaryConsumerId = dialog.getAssignedAgentId();
                        }

                        String updatedTargetIdLastConversationId = null;
                        // Runs the active-conversation lookup in this same lambda. Only an OPEN
                        // result counts, so a PENDING one leaves the id null.
                        Conversation lastConversation = findActiveAsync(targetId).getData();
                        if (lastConversation != null) {
                            if (lastConversation.isOpen()) {
                                updatedTargetIdLastConversationId = lastConversation.getConversationId();
                            }
                        }

                        // Broadcasts go out only when the target has no open conversation, or when
                        // the open one is this closed conversation.
                        if (updatedTargetIdLastConversationId == null ||
                                Objects.equals(updatedTargetIdLastConversationId, conversation.getConversationId())) {

                            if (conversation.getCsatStatus() == ConversationInfo.ShowState.NOT_SHOWN) {
                                Logger.INSTANCE.debug("AmsConversations", "notifyClosedConversationFromDB : " + conversation.getConversationId());
                                // CSAT is announced only when it was never shown, the close was
                                // not automatic, and the expiry window has not passed. The stored
                                // CSAT status is not changed here.
                                if (applyCsatExpiry(conversation.getCloseReason(), targetId, conversation.getEndTimestamp(), true)) {
                                    broadcastCsatUpdate(conversation, primaryConsumerId);
                                }
                            }

                            broadcastAutoClosed(conversation, primaryConsumerId);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Does nothing when the target is not cached; otherwise the consumer clears the draft.
     */
    public void clearDraft(String targetId) {
        Conversation conversation = getByTargetId(targetId);
        if (conversation != null) {
            conversation.getConsumer().clearDraft(targetId);
        }
    }

    /**
     * Walks only conversationsByTarget, so conversations reachable only through conversationsById
     * are not cleared.
     */
    public void clearAllMessages() {
        for(Conversation conversation : conversationsByTarget.values()) {
            conversation.getConsumer().clearAllMessages();
        }
    }

    /**
     * The dialog id is used as a target key for the lookup.
     */
    public void resetMessages(String dialogId) {
        Conversation conversation = getByTargetId(dialogId);
        if (conversation != null) {
            conversation.getConsumer().resetMessages();
        }
    }

    /**
     * Same lookup as getByTargetId, with the dialog id as the target key.
     */
    public void clearLocalMessages(String dialogId) {
        Conversation conversation = getCached(dialogId);
        if (conversation != null) {
            conversation.getConsumer().clearLocalMessages(dialogId);
        }
    }

    /**
     * Memory changes only when the target's cached conversation has this id. The DB update matches
     * on the id alone, so a conversation that is not cached is still marked shown in its row.
     */
    public void markCsatShownFor(String targetId, String conversationId) {
        //set in-memory value for csat state as shown
        Conversation conversation = getByTargetId(targetId);
        if(conversation != null && conversationId.equals(conversation.getConversationId())) {
            conversation.setCsatStatus(ConversationInfo.ShowState.SHOWN);
        }

        //update in DB
        DatabaseExecutor.execute(() -> {
            ContentValues values = new ContentValues();
            values.put("csat_status", ConversationInfo.ShowState.SHOWN.getValue());
            getTable().update(values,
                    "conversation_id=?",
                    new String[]{String.valueOf(conversationId)});
        });
    }

    /**
     * When CSAT should not be shown the result is NO_NEED_TO_SHOW. Otherwise it is the server's
     * show state, or NOT_SHOWN when the data carries no CSAT status. The first assignment is
     * overwritten in both branches.
     */
    public static ConversationInfo.ShowState resolveShowState(ConversationData data,
                                                              boolean shouldShowCsat) {
        ConversationInfo.ShowState newShowState = ConversationInfo.ShowState.NOT_SHOWN;
        if(shouldShowCsat) {
            newShowState = data.csatStatus != null ? data.csatStatus.getShowState()
                    : ConversationInfo.ShowState.NOT_SHOWN;
        } else {
            newShowState = ConversationInfo.ShowState.NO_NEED_TO_SHOW;

        }

        return newShowState;
    }

    /**
     * A false request stays false. An automatic close forces false, and any other reason is
     * checked against the expiry window, which can only turn true into false.
     */
    private boolean applyCsatExpiry(CloseReason reason, String brandId,
                                                  long endTimestamp, boolean intendedToShow) {
        boolean shouldShowCsat = intendedToShow;
        if(shouldShowCsat) {
            if (isAutoCloseReason(reason)) {
                Logger.INSTANCE.debug("AmsConversations",  "Updating closed conversation. Close Reason = System. do not update UI.");
                shouldShowCsat = false;
            } else {
                shouldShowCsat = checkCsatExpiry(brandId, endTimestamp, shouldShowCsat);
            }
        }

        return shouldShowCsat;
    }

    /**
     * The close time is rebuilt by adding endTimestamp to the brand's init timestamp. Example:
     * with a 5-minute setting, init 1,000,000 and end 20,000 give 1,020,000, and at now 1,400,000
     * the gap is 380,000 > 300,000, so CSAT is dropped. A setting of 0 turns the check off.
     */
    private boolean checkCsatExpiry(String brandId, long endTimestamp, boolean shouldShowCsat) {
        int expirationInMinutes = com.evdedex.infra.configuration.FeatureFlags.getInt(MessagingIntegers.csatExpirationMinutes);
        if (expirationInMinutes != 0) {
            long initTimestamp = sdk.connectionHandler.getInitTimestamp(brandId);
            long now = System.currentTimeMillis();
            long fullEndTimestamp = initTimestamp + endTimestamp;
            if ((now - fullEndTimestamp) > TimeUnit.MINUTES.toMillis(expirationInMinutes)) {
                Logger.INSTANCE.debug("AmsConversations", "Closing conversation- time expired for CSAT. endTime = "
                        + fullEndTimestamp + " expirationInMinutes = " + expirationInMinutes);

                shouldShowCsat = false;
            }
        }

        return shouldShowCsat;
    }

    /**
     * The cached conversation changes right away, but only when it matches data.conversationId.
     * The DB side runs inside the returned DatabaseCommand lambda. The lambda yields null when the row was
     * already closed, and the inserted or newly closed conversation otherwise.
     */
    public DatabaseCommand<Conversation> closeConversation(ConversationData data, boolean intendedToShowCsat) {
        // The cached lookup and the CSAT decision both happen on the caller's thread, before the
        // command runs. The lambda reuses the decided show state.
        Conversation conversation = getByTargetId(data.targetId);

        //apply csat time conditions to get whether the csat should be shown
        boolean shouldShowCsat = applyCsatExpiry(data.closeReason, data.brandId,
                data.endTimestamp, intendedToShowCsat);

        //derive new csat show state according to time conditions
        ConversationInfo.ShowState newShowState = resolveShowState(data, shouldShowCsat);

        // Only a cached conversation with this id is touched. The state check keeps
        // onConversationClosed to one call per conversation, while the CSAT status is overwritten
        // even when it was already closed.
        if (conversation != null && data.conversationId.equals(conversation.getConversationId())) {
            if (conversation.getState() != ConversationState.CLOSE) {
                Logger.INSTANCE.info("AmsConversations", "Closing conversation " + data.conversationId +
                        ", close reason:" + data.closeReason + ", close ts:" + data.endTimestamp);

                conversation.setState(ConversationState.CLOSE);
                conversation.getConsumer().onConversationClosed();
                conversation.setCloseReason(data.closeReason);
                conversation.setEndTimestamp(data.endTimestamp);
            }
            conversation.setCsatStatus(newShowState);
        }

        // There are three paths. A missing row is inserted closed and returned, and it is tracked
        // only for a UMS source. An open row is closed, broadcast, tracked and returned. A row
        // already closed may get a new CSAT status, is broadcast, and yields null with no
        // tracking.
        return new DatabaseCommand<Conversation>(() -> {
            Conversation updatedConversation = null;

            // search initially by conversation Id
            Cursor cursor = getTable().query(null,
                    "conversation_id=?",
                    new String[]{data.conversationId},
                    null, null, null);

            updatedConversation = readFirst(cursor);
            if (updatedConversation == null) {
                // Conversation does not exist on DB. Insert new one

                Logger.INSTANCE.info("AmsConversations", "Old conversation " + data.conversationId +
                        " does not exist in DB. creating new one closed conversation, " +
                        "close reason:" + data.closeReason + ", close ts:" + data.endTimestamp);

                // Built from the server data, then given the close fields explicitly before it is
                // stored.
                updatedConversation = new Conversation(data);
                updatedConversation.setConversationId(data.conversationId);
                updatedConversation.setTtrType(data.ttrType);
                updatedConversation.setCloseReason(data.closeReason);
                updatedConversation.setEndTimestamp(data.endTimestamp);
                updatedConversation.setState(ConversationState.CLOSE);
                updatedConversation.setCsatStatus(newShowState);
                // This insert sends no broadcast, unlike the update paths below.
                getTable().insert(toValues(updatedConversation));

                // Only conversations fetched from UMS are tracked for further updates
                if (data.dataSource != FetchConversationManager.ConversationSource.UMS) {
                    return updatedConversation;
                }
            } else {
                // The agent id for broadcasts comes from the server data, not from a dialog
                // lookup.
                String primaryConsumerId = data.getPrimaryConsumerId();
                if (updatedConversation.getState() != ConversationState.CLOSE) {
                    Logger.INSTANCE.debug("AmsConversations", "Closing current conversation.. ");
                    updatedConversation.setState(ConversationState.CLOSE);
                    updatedConversation.setCloseReason(data.closeReason);
                    updatedConversation.setEndTimestamp(data.endTimestamp);
                    updatedConversation.setCsatStatus(newShowState);
                    // The whole row is rewritten from the object that was read from it. toValues
                    // has no request counter, so that column keeps its value.
                    getTable().update(toValues(updatedConversation),
                            "conversation_id=?",
                            new String[]{String.valueOf(updatedConversation.getConversationId())});

                    if(shouldShowCsat) {
                        broadcastCsatUpdate(updatedConversation, primaryConsumerId);
                    }

                    broadcastAutoClosed(updatedConversation, primaryConsumerId);

                } else {
                    // A closed row is rewritten only when the decided CSAT state differs from the
                    // stored one.
                    if (updatedConversation.getCsatStatus() != newShowState) {
                        updatedConversation.setCsatStatus(newShowState);

                        getTable().update(toValues(updatedConversation),
                                "conversation_id=?",
                                new String[]{String.valueOf(updatedConversation.getConversationId())});
                    }

                    if(shouldShowCsat) {
                        broadcastCsatUpdate(updatedConversation, primaryConsumerId);
                    }

                    broadcastAutoClosed(updatedConversation, primaryConsumerId);

                    // null tells the caller that the conversation was already closed, so nothing
                    // is tracked.
                    return null;
                }
            }

            // Only the paths that changed a row or inserted a UMS conversation reach this line.
            trackUpdate(updatedConversation);

            return updatedConversation;
        });
    }

    /**
     * The state is set on the target's cached conversation whatever its id, while the DB update
     * matches the given conversationId.
     */
    public void updateConversationState(String targetId, String conversationId, ConversationState newState) {
        Conversation conversation = getConversation(targetId);
        if (conversation != null) {
            Logger.INSTANCE.debug("AmsConversations", "update conversation state, new state = " + newState);
            conversation.setState(newState);
        }

        DatabaseExecutor.execute(() -> updateState(conversationId, newState));
    }

    /**
     * The target must already be cached, since the cached conversation is dereferenced at once;
     * updateOpenConversation calls this only in that case. Only fields that differ are copied into
     * memory and into values, and a DB write is queued only when at least one differed.
     */
    public void updateFromData(ConversationData data) {

        Conversation conversation = getByTargetId(data.targetId);

        ContentValues values = new ContentValues();

        if (conversation.getState() != data.state) {
            conversation.setState(data.state);
            // A null state is stored as -1.
            values.put("state", data.state != null ? data.state.ordinal() : -1);
        }

        if (conversation.getTtrType() != data.ttrType) {
            conversation.setTtrType(data.ttrType);
            // Only NORMAL and URGENT notify the UI; any other type is only stored.
            switch (data.ttrType) {
                case NORMAL:
                    sdk.uiEventNotifier.onTtrNormal();
                    break;
                case URGENT:
                    sdk.uiEventNotifier.onTtrUrgent();
                    break;
            }
            values.put("ttr_type", data.ttrType.ordinal());
        }

        if (conversation.getRequestId() != data.requestId) {
            conversation.setRequestId(data.requestId);
            values.put("request_id", data.requestId);
        }

        // applyUpdateValues matches rows on data.conversationId, which is the new id when it
        // changed here.
        if (!TextUtils.equals(conversation.getConversationId(), data.conversationId)) {
            conversation.setConversationId(data.conversationId);
            values.put("conversation_id", data.conversationId);
        }

        if (conversation.getUnreadMsgCount() != data.unreadCount) {
            conversation.setUnreadMsgCount(data.unreadCount);
            values.put("unread_msg_count", data.unreadCount);
            // The unread broadcast goes out at once on the caller's thread, before the DB write is
            // queued.
            broadcastUnreadUpdate(conversation);
        }

        if (conversation.getStartTimestamp() != data.startTimestamp) {
            conversation.setStartTimestamp(data.startTimestamp);
            values.put("start_timestamp", data.startTimestamp);
        }

        if(values.size() > 0) {
            DatabaseExecutor.execute(() -> {
                applyUpdateValues(values, data, conversation);
            });
        }
    }

    /**
     * An open conversation from the server: the target's temporary conversation gets its server
     * id, a cached one with the same id is updated, and any other is created.
     */
    public void updateOpenConversation(ConversationData data) {
        Conversation current = getByTargetId(data.targetId);
        // createTemp moves the temporary conversation to the server id in memory at once, and
        // execute() asks its returned command to insert the row.
        if (current != null && "TEMP_CONVERSATION".equals(current.getConversationId())) {
            createTemp(data).execute();
        } else if (current != null && TextUtils.equals(current.getConversationId(), data.conversationId)) {
            updateFromData(data);
        } else {
            createConversation(data);
        }
        // Runs on all three paths, so the time to respond is recorded even for a conversation
        // created here.
        updateTimeToRespond(data);
    }

    /** Keeps the open conversation's time to respond and delay; the screen hears when they change. */
    private void updateTimeToRespond(ConversationData data) {
        // The time to respond is the session timeout when positive, else the timeout. The delay is
        // latestSequence. Example: sessionTimeout 0 and timeout 3,600,000 give {3,600,000,
        // latestSequence}.
        long[] times = {data.sessionTimeout > 0 ? data.sessionTimeout : data.timeout, data.latestSequence};
        // put returns the old pair, so one call both records and compares. The first report for a
        // target always broadcasts with delayChanged false.
        long[] known = timesToRespond.put(data.targetId, times);
        if (known == null || known[0] != times[0] || known[1] != times[1]) {
            broadcastTimeToRespond(data.targetId, times, known != null && known[1] != times[1]);
        }
    }

    /** Tells the screen again of the time to respond, or the delay, of the target's open conversation. */
    public void checkConversationState(String targetId) {
        // Nothing is sent for a target never reported, or one whose cached conversation is not
        // OPEN.
        long[] times = timesToRespond.get(targetId);
        if (times != null && isOpen(targetId)) {
            broadcastTimeToRespond(targetId, times, false);
        }
    }

    /**
     * A delay still to come goes out as off hours till then (DELAY_TILL_WHEN, with whether it
     * changed), a delay taken away as off hours till -1; else the time to respond
     * (CONVERSATION_TTR_TIME).
     */
    private static void broadcastTimeToRespond(String targetId, long[] times, boolean delayChanged) {
        Bundle bundle = new Bundle();
        bundle.putString("CONVERSATION_TARGET_ID", targetId);
        // Example: a delay at now + 60,000 counts as delayed and is sent as that time. A delay
        // that moved from 5,000 to 0 is not delayed but did change, so -1 is sent.
        boolean delayed = times[1] > System.currentTimeMillis();
        if (delayed || delayChanged) {
            bundle.putLong("DELAY_TILL_WHEN", delayed ? times[1] : -1);
            bundle.putBoolean("DELAY_TILL_WHEN_CHANGED", delayChanged);
            LocalBroadcast.send("BROADCAST_UPDATE_CONVERSATION_OFF_HOURS", bundle);
        } else {
            bundle.putParcelable("CONVERSATION_TTR_TIME", new TtrEstimate(times[0]));
            LocalBroadcast.send("BROADCAST_UPDATE_CONVERSATION_TTR", bundle);
        }
    }

    /**
     * Stamps the start time of the target's current conversation, in memory and in the DB. A
     * target with none, or with a closed one, gets a QUEUED TEMP_CONVERSATION: a file's message
     * waits in it for its upload before the conversation is asked for.
     */
    public void setConversationTime(String targetId, String brandId, long startTimestamp) {
        // createQueued replaces the cache synchronously, so the second lookup below finds the new
        // temporary conversation. Its insert lambda is queued before this method's update lambda.
        Conversation current = getByTargetId(targetId);
        if (current == null || current.getState() == ConversationState.CLOSE) {
            createQueued(targetId, brandId, -1);
        }
        Conversation conversation = getByTargetId(targetId);
        if (conversation != null) {
            conversation.setStartTimestamp(startTimestamp);
            DatabaseExecutor.execute(() -> {
                ContentValues values = new ContentValues();
                values.put("start_timestamp", startTimestamp);
                // The id is read when the lambda runs, so a rename done in memory by createTemp
                // before then is used.
                getTable().update(values, "conversation_id=?", new String[]{conversation.getConversationId()});
            });
        }
    }

    /**
     * Despite the name, applyServerId inserts a new row. The temporary row is removed separately,
     * by deleteTempAsync.
     */
    public Conversation updateServerId(Conversation conversation) {
        applyServerId(conversation);
        return conversation;
    }

    /**
     * Called from the command that createTemp returns. The row is inserted from the object's
     * current values and then broadcast.
     */
    private Conversation applyServerId(Conversation conversation) {
        getTable().insert(toValues(conversation));

        broadcastUpdate(conversation);
        Logger.INSTANCE.debug("AmsConversations", "Finished updating conversation with server id");

        return conversation;
    }

    /**
     * The cache entry replaces the target's previous conversation at once. The insert and its two
     * broadcasts run later on the executor.
     */
    public Conversation createConversation(ConversationData data) {

        Conversation conversation = new Conversation(data);

        putInMaps(data.targetId, conversation);

        DatabaseExecutor.execute(() -> {
            insertCurrentConversation(conversation, data);
        });

        return conversation;
    }

    /**
     * Queues insertDummyRecord only, so the cache does not know of this conversation.
     */
    public void createDummyConversation(String brandId, String conversationId, long fullTimestamp) {
        DatabaseExecutor.execute(() -> {
            insertDummyRecord(brandId, conversationId, fullTimestamp);
        });
    }

    /**
     * Same as createQueued except for the PENDING state.
     */
    public void createPending(String targetId, String brandId, long requestId) {
        addTempConversation(targetId, brandId, ConversationState.PENDING, requestId);
    }

    /**
     * setConversationTime calls this with request id -1.
     */
    public void createQueued(String targetId, String brandId, long requestId) {
        addTempConversation(targetId, brandId, ConversationState.QUEUED, requestId);
    }

    /**
     * Finds the temporary conversation in memory, for any target, then rewrites it with the
     * server's state, type, request id and conversation id. It is put back under data.targetId. A
     * temporary conversation must exist, since the result is dereferenced; updateOpenConversation
     * checks this for its target.
     */
    public DatabaseCommand<Conversation> createTemp(ConversationData data) {

        Conversation conversation = findByConversationId("TEMP_CONVERSATION");

        // Runs before the id changes, so the "TEMP_CONVERSATION" key is dropped and putInMaps then
        // adds the server id.
        removeTempConversation(data.targetId);

        conversation.setState(data.state);
        conversation.setTtrType(data.ttrType);
        conversation.setRequestId(data.requestId);
        conversation.setConversationId(data.conversationId);

        putInMaps(data.targetId, conversation);

        return new DatabaseCommand<Conversation>(() -> updateServerId(conversation));
    }

    /*******************************************************/
    // delete methods
    /*******************************************************/

    public DatabaseCommand<Void> deleteTempAsync() {
        // The returned command deletes every temporary row when run; memory is not touched.
        return new DatabaseCommand<Void>(() -> {
            return deleteTempConversation();
        });
    }

    /**
     * Consumers are released through both maps before both are cleared. pendingUpdates and
     * timesToRespond keep their entries.
     */
    public void releaseAll() {
        for(Conversation conversation : conversationsByTarget.values()) {
            conversation.getConsumer().release();
        }

        for(Conversation conversation : conversationsById.values()) {
            conversation.getConsumer().release();
        }

        conversationsByTarget.clear();
        conversationsById.clear();
    }

    /**
     * The memory removal happens now and keeps an OPEN conversation. The DB delete happens only
     * when the command runs, and it removes every row of the target, including that open one.
     */
    public DatabaseCommand<Integer> deleteByTarget(String targetId) {
        removeFromMaps(targetId);
        return new DatabaseCommand<Integer>(new DatabaseCommand.DataProvider<Integer>() {
            String where = "target_id=?";
            String[] whereArgs = new String[]{targetId};

            @Override
            public Integer provide() {
                return getTable().delete(where, whereArgs);
            }
        });
    }

    /**
     * Memory removal is the same as in deleteByTarget, so a cached conversation in any state but
     * OPEN leaves the maps. The DB delete removes only CLOSE rows.
     */
    public DatabaseCommand<Integer> deleteClosedByTarget(String targetId) {
        removeFromMaps(targetId);
        return new DatabaseCommand<Integer>(new DatabaseCommand.DataProvider<Integer>() {
            String where = "target_id=? and state=?";
            String[] whereArgs = new String[]{targetId, String.valueOf(ConversationState.CLOSE.ordinal())};

            @Override
            public Integer provide() {
                return getTable().delete(where, whereArgs);
            }
        });
    }

    /**
     * Sends the local broadcast, then tells the UI notifier.
     */
    public void onConversationFragmentClosed() {
        LocalBroadcast.send("BROADCAST_CONVERSATION_FRAGMENT_CLOSED");
        sdk.uiEventNotifier.onConversationFragmentClosed();
    }

    /**
     * Reads the DB synchronously on the caller's thread, matching brandId to target_id. LIMIT 1
     * makes the count check hold whenever a first row exists.
     */
    public Conversation findLastClosed(String brandId) {

        String query = "select * from conversations where target_id = ? and state = ? order by end_timestamp DESC limit 1";

        Cursor cursor =  getTable().rawQuery(query,
                brandId,
                ConversationState.CLOSE.ordinal());

        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && cursor.getCount() == 1) {
                    return new Conversation(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    public void setEventTimestamp(Long baseSeqIdCandidate) {
        eventTimestamp.set(baseSeqIdCandidate);
    }

    public Long getEventTimestamp() {
        return eventTimestamp.get();
    }

    /**
     * Returns -1 when the target is not cached; otherwise the consumer's result.
     */
    public long saveMessage(String dialogId, long fromSeq, long toSeq, long fromMissingSeq, long toMissingSeq) {
        Conversation conversation = getByTargetId(dialogId);
        if (conversation != null) {
            return conversation.getConsumer().saveMessage(dialogId, fromSeq, toSeq, fromMissingSeq, toMissingSeq);
        }

        return -1;
    }

    /**
     * The memory counter belongs to the conversation found by using conversationId as a target
     * key. The DB increment is queued either way and matches conversation_id.
     */
    public void incrementRequests(String conversationId) {
        Conversation conversation = getConversation(conversationId);
        if (conversation != null) {
            int numUpdatesInProgress = conversation.getConcurrentRequestsCounter();
            numUpdatesInProgress++;

            Logger.INSTANCE.debug("AmsConversations", "adding update request in progress for conversation: " + conversationId + ", requests in progress: " + numUpdatesInProgress);
            conversation.setConcurrentRequestsCounter(numUpdatesInProgress);
        }

        adjustRequestCounter(conversationId, 1);
    }

    /**
     * Clears the pending flag first. Neither counter is clamped, so a decrement at 0 stores -1,
     * and loadConcurrentRequests skips such rows.
     */
    public void decrementRequests(String conversationId) {
        pendingUpdates.remove(conversationId);
        Conversation conversation = getConversation(conversationId);
        if (conversation != null) {
            int numUpdatesInProgress = conversation.getConcurrentRequestsCounter();
            numUpdatesInProgress--;
            Logger.INSTANCE.debug("AmsConversations", "removing update request for conversation: " + conversationId + ", requests in progress: " + numUpdatesInProgress);
            conversation.setConcurrentRequestsCounter(numUpdatesInProgress);
        }

        adjustRequestCounter(conversationId, -1);
    }

    // Adds the given value to the stored request counter in the DB
    private void adjustRequestCounter(String conversationId, int value) {
        // Reads then writes on the executor. When no row matches, the count reads as 0 and the
        // update changes nothing. Example: a stored 2 with value -1 becomes 1.
        DatabaseExecutor.execute(() -> {
            int numUpdatesInProgress = 0;
            try (Cursor cursor = getTable().query(new String[]{"concurrent_requests_counter"},
                    "conversation_id = ? ",
                    new String[]{conversationId},
                    null, null, null)) {

                if (cursor != null && cursor.moveToFirst()) {
                    numUpdatesInProgress = cursor.getInt(cursor.getColumnIndex("concurrent_requests_counter"));
                }

                Logger.INSTANCE.debug("AmsConversations", "update request for conversation in DB: " + conversationId + ", requests in progress: " + numUpdatesInProgress + " added value = " + value);

                ContentValues values = new ContentValues();
                values.put("concurrent_requests_counter", numUpdatesInProgress + value);
                getTable().update(values, "conversation_id=?",
                        new String[]{String.valueOf(conversationId)});
            }
        });
    }

    /**
     * Sets an absolute value, unlike adjustRequestCounter; called only from setRequests' lambda.
     */
    private void updateRequestCounter(String conversationId, int numUpdatesInProgress) {
        Logger.INSTANCE.debug("AmsConversations", "update request for conversation in DB: " + conversationId + ", numUpdateInProgress: " + numUpdatesInProgress);
        ContentValues values = new ContentValues();
        values.put("concurrent_requests_counter", numUpdatesInProgress);
        getTable().update(values, "conversation_id=?",
                new String[]{String.valueOf(conversationId)});
    }

    /**
     * Overwrites the counter in memory, found by target-key lookup, and in the DB, matched by
     * conversation id.
     */
    public void setRequests(String conversationId, int numUpdatesInProgress) {
        Conversation conversation = getConversation(conversationId);
        if (conversation != null) {
            Logger.INSTANCE.debug("AmsConversations", "adding update request in progress for conversation: " + conversationId + ", requests in progress: " + numUpdatesInProgress);
            conversation.setConcurrentRequestsCounter(numUpdatesInProgress);
        }

        DatabaseExecutor.execute(() -> {
            updateRequestCounter(conversationId, numUpdatesInProgress);
        });
    }

    /**
     * Checks the cache only. A PENDING, QUEUED or absent conversation gives false.
     */
    public boolean isOpen(String brandId) {
        Conversation conversation = getByTargetId(brandId);
        if (conversation != null && conversation.getState() == ConversationState.OPEN) {
            return true;
        }
        return false;
    }

    /**
     * True between trackUpdate and decrementRequests for this id.
     */
    public boolean hasPendingRequests(String conversationId) {
        return pendingUpdates.contains(conversationId);
    }

    /*******************************************************/
    // in-memory data methods
    /*******************************************************/

    private void putInMaps(String key, Conversation value) {
        // The value must not be null. The target entry is replaced, but the id entry of the
        // conversation it replaced stays in conversationsById.
        conversationsByTarget.put(key, value);
        conversationsById.put(value.getConversationId(), value);

        Logger.INSTANCE.debug("AmsConversations", "Putting conversation in ConversationMap. Conversation Id: "
                + value.getConversationId()
                + " targetId: "
                + value.getTargetId());
    }

    /**
     * An OPEN cached conversation is kept. Otherwise both its target and its id entries go, while
     * id entries of conversations it had replaced remain.
     */
    private void removeFromMaps(String targetId) {
        if (isOpen(targetId)) {
            Logger.INSTANCE.warn("AmsConversations",
                    "removeAllConversationsFromMaps: current conversation from brand "
                            + targetId + " is active. Did not remove");
        } else {
            Conversation toBeRemoved = conversationsByTarget.get(targetId);
            if(toBeRemoved != null) {
                String conversationId = toBeRemoved.getConversationId();

                conversationsById.remove(conversationId);

                Logger.INSTANCE.debug("AmsConversations", "removeAllConversationsFromMaps: Removing conversation ID" + conversationId);

                conversationsByTarget.remove(targetId);
                Logger.INSTANCE.debug("AmsConversations", "Removed conversations of targetId: " + targetId);
            }
        }
    }

    /**
     * The target entry goes only when it is the temporary one. The "TEMP_CONVERSATION" id entry
     * goes in every case, even when it belongs to another target.
     */
    private void removeTempConversation(String targetId) {
        Conversation prevTempConversation = conversationsByTarget.get(targetId);
        if (prevTempConversation != null && prevTempConversation.getConversationId().equals("TEMP_CONVERSATION")) {
            conversationsByTarget.remove(targetId);
        }
        conversationsById.remove("TEMP_CONVERSATION");

        Logger.INSTANCE.debug("AmsConversations", "Removing temp conversation Id: TEMP_CONVERSATION targetId: " + targetId);

    }

    /**
     * Writes the full row, then broadcasts the state update followed by the new-message notice.
     */
    private void insertCurrentConversation(Conversation conversation, ConversationData data) {
        ContentValues values = toValues(conversation);
        getTable().insert(values);
        Logger.INSTANCE.info("AmsConversations", "Create new current conversation - conversation Id = " + data.conversationId);

        broadcastUpdate(conversation);
        broadcastNewMessage(conversation);
    }

    /**
     * Updates only the state column of rows with this id.
     */
    private void updateState(String conversationId, ConversationState newState) {
        Logger.INSTANCE.debug("AmsConversations", "update new state for conversation in DB: " + conversationId + ", state: " + newState);
        ContentValues values = new ContentValues();
        values.put("state", newState.ordinal());
        getTable().update(values,
                "conversation_id=?",
                new String[]{String.valueOf(conversationId)});
    }

    /**
     * Matches on the server data's id, which updateFromData has already copied into the
     * conversation, then broadcasts the cached object.
     */
    private void applyUpdateValues(ContentValues values, ConversationData data, Conversation conversation) {
        getTable().update(values,
                "conversation_id=?",
                new String[]{String.valueOf(data.conversationId)});
        broadcastUpdate(conversation);
    }

    /**
     * The cache is replaced before the insert is queued, so lookups see the temporary conversation
     * at once, while the DB row appears later.
     */
    private void addTempConversation(String targetId, String brandId, ConversationState state, long requestId) {
        Conversation conversation = new Conversation(targetId, brandId);
        conversation.setConversationId("TEMP_CONVERSATION");
        conversation.setState(state);
        conversation.setTtrType(TtrType.NORMAL);
        conversation.setRequestId(requestId);

        putInMaps(targetId, conversation);

        DatabaseExecutor.execute(() -> insertPendingConversation(conversation));
    }

    /**
     * The id is read when this runs on the executor, not when the change was made.
     */
    private void updateTtrTypeInDb(TtrType newTtrType, Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("ttr_type", newTtrType.ordinal());
        getTable().update(values,
                "conversation_id=?",
                new String[]{String.valueOf(conversation.getConversationId())});
    }

    /**
     * Null state, TTR type or close reason become -1. The CSAT status must be non-null, since
     * getValue is called on it. No request counter is written, so updates keep the stored one.
     */
    private static ContentValues toValues(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversation.getConversationId());
        values.put("brand_id", conversation.getBrandId());
        values.put("target_id", conversation.getTargetId());
        values.put("state", conversation.getState() != null ? conversation.getState().ordinal() : -1);
        values.put("ttr_type", conversation.getTtrType() != null ? conversation.getTtrType().ordinal() : -1);
        values.put("request_id", conversation.getRequestId());
        values.put("close_reason", conversation.getCloseReason() != null ? conversation.getCloseReason().ordinal() : -1);
        values.put("start_timestamp", conversation.getStartTimestamp());
        values.put("end_timestamp", conversation.getEndTimestamp());
        values.put("csat_status", conversation.getCsatStatus().getValue());
        values.put("unread_msg_count", conversation.getUnreadMsgCount());

        return values;
    }
}
