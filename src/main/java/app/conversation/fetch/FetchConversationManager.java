/*
 * Stores conversations fetched from the server and drives the follow-up requests for their
 * messages and participant details. It tracks when those requests finish through a blocking queue
 * that a HistoryFetcher thread reads. updateConversations and fetchConversationDialogs each create
 * a queue and start the fetcher before sending any request. processConversation saves open or
 * closed conversations, and queryMessages and fetchUserData put a +1 QueryRequest on the queue
 * before each request and a -1 when it answers. The fetcher sums these per conversation index and
 * calls back into finishFetchHistory when every index is done or it times out;
 * dialogFetchListeners, pendingAgentIds and concurrentFetchCount are shared with it.
 */
package app.conversation.fetch;

import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.messaging.MessagingIntegers;
import com.evdedex.infra.LocalBroadcastRegistration;
import com.evdedex.infra.database.DatabaseCommand;

import app.conversation.data.history.Participants.ParticipantRole;
import app.conversation.data.types.ConversationState;
import app.messaging.MessagingController;
import app.messaging.ServerRequestType;
import app.conversation.command.DialogCommand;
import app.conversation.command.QueryMessagesUmsCommand;
import app.conversation.Conversation;
import app.conversation.ConversationApi;
import app.conversation.ConversationData;
import app.conversation.Dialog;
import app.conversation.DialogHelper;
import app.conversation.UiController;
import app.conversation.UserDetails;
import sdk.chat.messaging.network.tasks.IncaQueryTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Saves fetched conversations and brings their messages and participants.
 */
public class FetchConversationManager {

    private static final String TAG = "FetchConversationManager";

    /**
     * Completion listeners keyed by dialog id. HistoryFetcher adds one for each dialog it sees on
     * the queue and unregisters it when that dialog's completed event arrives. Any listener still
     * registered at a timeout marks a dialog that got no messages, and finishFetchHistory retries
     * it. Both of those paths lock on this map.
     */
    final HashMap<String, LocalBroadcastRegistration> dialogFetchListeners = new HashMap<>();

    protected final MessagingController appContext;
    private ConversationApi conversationApi;
    UiController uiController;

    /**
     * Selects the query command in queryMessages: QueryMessagesUmsCommand for UMS and
     * IncaQueryTask for INCA.
     */
    public enum ConversationSource {
        UMS, INCA
    }

    /**
     * Number of conversations we bring messages for
     */
    int concurrentFetchCount;
    /**
     * Contains agent ids for which a request was already sent to the server.
     * Serves also as filter when bringing users.
     */
    Set<String> pendingAgentIds = new HashSet<>();

    /**
     * One queue entry for HistoryFetcher. resultCount is +1 when a request is sent, -1 when it
     * answers, and 0 so that an index with nothing to wait for still shows up as done. For
     * example, one message query and one agent fetch give +1, +1, -1, -1, and the index finishes
     * at 0. An index of -1 is the socket-down entry that ends the fetch.
     */
    class QueryRequest {
        int index;
        /**
         * Change of the pending requests count for this conversation index
         */
        int resultCount;
        /**
         * If operation succeeded for this conversation index
         */
        boolean success;
        /**
         * Server conversation this request belongs to
         */
        ConversationData conversation;

        public QueryRequest(int index, int resultCount, ConversationData conversation, boolean success) {
            this.index = index;
            this.resultCount = resultCount;
            this.conversation = conversation;
            this.success = success;
        }
    }

    /**
     * Conversations whose dialogs were missing, kept until they are refreshed by id.
     */
    private static Map<String, Conversation> pendingConversations = new HashMap<>();

    public FetchConversationManager(MessagingController appContext) {
        this.appContext = appContext;
        initComponents();
    }

    /**
     * Runs from the constructor, so an override runs before the subclass's own field initializers.
     */
    protected void initComponents() {
        conversationApi = new ConversationApi(appContext);
        uiController = new UiController(appContext);
    }

    /**
     * Saves one server conversation according to its state; states other than OPEN and CLOSE are
     * ignored. When addRequest is true, it makes sure the queue gets entries for index. The queue
     * is touched only when addRequest is true, so a null queue is fine when it is false.
     */
    private void processConversation(final ConversationData conversationData,
                                     final boolean addRequest,
                                     final BlockingQueue<QueryRequest> queue,
                                     final int index,
                                     ConversationSource source) {

        switch (conversationData.state) {
            case OPEN:
                appContext.conversationStore.updateOpenConversation(conversationData);

                // The dialogs are stored before the current one is made active.
                ArrayList<Dialog> dialogs = DialogHelper.extractDialogs(conversationData);
                Dialog currentDialog = DialogHelper.getCurrentDialog(dialogs);
                for (final Dialog d : dialogs) {
                    appContext.dialogStore.updateDialog(d);
                }
                appContext.dialogStore.setActiveDialog(currentDialog);

                long lastSequence = conversationData.latestSequence;
                // Effective TTR is computed from the brand, both timeouts and the latest sequence,
                // then stored with the conversation's TTR type for the brand.
                long effectiveTtr = conversationApi.calculateEffectiveTtr(conversationData.brandId, conversationData.timeout, conversationData.sessionTimeout, lastSequence);
                conversationApi.updateTtr(conversationData.ttrType, effectiveTtr, conversationData.brandId);

                if (currentDialog != null) {
                    Logger.INSTANCE.debug(TAG, "We have a new Current Dialog! " + currentDialog.getDialogId() + ". Sending request to query messages and update assigned agent details");
                }

                // Participant fetches are queued first, so their +1 entries can reach the queue
                // before the message query's.
                queueParticipantFetches(conversationData, addRequest, queue, index);

                // Only the current dialog of an open conversation has its messages queried.
                if (addRequest && currentDialog != null) {
                    queryMessages(conversationData, currentDialog, queue, index, source);
                } else if (addRequest) {
                    // No open dialog to query: a 0 entry still lets HistoryFetcher see this index.
                    enqueueQuery(queue, index, conversationData, 0);
                }
                break;

            case CLOSE:
                // The close runs as a database command. Dialogs, unread messages and participants
                // follow in fetchUnreadAfterClose once its result, the stored Conversation,
                // arrives.
                DatabaseCommand<Conversation> conversationCommand = appContext.conversationStore.closeConversation(conversationData, false);
                conversationCommand.setResultCallback(result -> fetchUnreadAfterClose(conversationData, addRequest, source, queue, index, result));
                conversationCommand.execute();
                break;

            default:
                break;
        }
    }

    /**
     * Requests details for every agent and controller of the conversation. wantMessages decides
     * whether each request is also counted on the queue for index.
     */
    private void queueParticipantFetches(ConversationData conversationData, boolean wantMessages, BlockingQueue<QueryRequest> queue, int index) {
        for (String agentId : conversationData.participants.agentIds) {
            fetchUserData(conversationData, agentId, ParticipantRole.AGENT, wantMessages, queue, index);
        }

        for (String controlerId : conversationData.participants.controllerIds) {
            fetchUserData(conversationData, controlerId, ParticipantRole.CONTROLLER, wantMessages, queue, index);
        }
    }

    private void fetchUserData(ConversationData conversationData, String agentId, ParticipantRole role, boolean wantMessages, BlockingQueue<QueryRequest> queue, int index) {
        // pendingAgentIds skips an id already requested during this fetch, even for another
        // conversation, and HistoryFetcher clears it when the fetch ends. A skipped id adds no
        // queue entry.
        if (!pendingAgentIds.contains(agentId)) {
            pendingAgentIds.add(agentId);
            ResponseCallback<UserDetails, Exception> callback = null;
            if (wantMessages) {
                Logger.INSTANCE.debug(TAG, "Bringing user data for conversation index: " + index + " agent: " + agentId);
                // The +1 goes in before the request so that its -1 is never counted first.
                enqueueQuery(queue, index, conversationData, 1);
                callback = new ResponseCallback<UserDetails, Exception>() {
                    @Override
                    public void onError(Exception e) {
                        Logger.INSTANCE.debug(TAG, "onError Bringing user data for conversation index: " + index);
                        // An error still ends the request with success true, so a failed user
                        // fetch counts the same as a successful one.
                        enqueueQueryResult(queue, index, conversationData, -1, true);
                    }

                    @Override
                    public void onSuccess( UserDetails result) {
                        Logger.INSTANCE.debug(TAG, "onSuccess Bringing user data for conversation index: " + index);
                        enqueueQueryResult(queue, index, conversationData, -1, true);
                    }
                };
            }
            // Without wantMessages the callback stays null and nothing is counted for this user.
            conversationApi.fetchUserDetails(conversationData.targetId, new String[]{agentId}, role, null, false, true, callback);
        }
    }

    /**
     * Entry point for a fetched conversation list. If both lists are empty, the fetch ends at
     * once. Otherwise at most N conversations, counted in processing order, get their messages
     * queried, and the rest are only saved.
     */
    public void updateConversations(final String brandId,
                                    List<ConversationData> umsConversations,
                                    List<ConversationData> incaConversations) {

        if (isListEmpty(umsConversations) && isListEmpty(incaConversations)) {
            appContext.connectionHandler.getConnection(brandId).setConversationsUpdated(true);
            appContext.dataStore.notifyFetchHistoryEnded(true);
            return;
        }

        int fetchLimit = com.evdedex.infra.configuration.FeatureFlags.getInt(MessagingIntegers.historyConversationsFetched);
        // A negative limit falls back to 2, and the limit is capped at the total count. A limit of
        // 5 with 3 UMS and 0 INCA conversations gives N = 3; a limit of -1 with 4 conversations
        // gives N = 2.
        int numConversationToUpdateUI = fetchLimit < 0? 2 : fetchLimit;
        int totalNumOfUnclosedConversations = (umsConversations == null? 0 : umsConversations.size()) + (incaConversations == null? 0 : incaConversations.size());
        numConversationToUpdateUI = numConversationToUpdateUI >= totalNumOfUnclosedConversations? totalNumOfUnclosedConversations : numConversationToUpdateUI;
        // HistoryFetcher compares result indexes against this value when adding resolve messages.
        concurrentFetchCount = numConversationToUpdateUI;
        if (numConversationToUpdateUI > 0) {
            // Capacity is 2N. put blocks while the queue is full, and the fetcher thread started
            // next drains it concurrently.
            BlockingQueue<QueryRequest> queue = new ArrayBlockingQueue<QueryRequest>(numConversationToUpdateUI * 2);
            // The fetcher starts before any conversation is processed, so it is already reading
            // when the first entries arrive.
            startHistoryFetch(brandId, numConversationToUpdateUI, queue, true);

            int index = 0;
            if (umsConversations != null) {
                for (ConversationData conversation : umsConversations) {
                    // A closed UMS conversation that also appears in the INCA list is skipped and
                    // takes no index, so its INCA copy is the one processed. Open UMS
                    // conversations are always kept.
                    if (conversation.state != ConversationState.CLOSE || !isPresentInHistory(conversation, incaConversations))   {
                        // Indexes run across both lists, UMS first. With N = 2 and two kept UMS
                        // conversations, every INCA conversation is saved without a message query.
                        boolean addRequest =  index < numConversationToUpdateUI;
                        Logger.INSTANCE.debug(TAG, "Saving conversation #" + index + " source: " +ConversationSource.UMS.name()+". bringing messages: " + addRequest);
                        processConversation(conversation,addRequest,queue, index,ConversationSource.UMS);
                        index++;
                    }
                }
            }

            if (incaConversations != null) {
                for (ConversationData conversation : incaConversations) {
                    boolean addRequest =  index < numConversationToUpdateUI;
                    Logger.INSTANCE.debug(TAG, "Saving conversation #" + index + " source: " +ConversationSource.INCA.name()+". bringing messages: " + addRequest);
                    processConversation(conversation,addRequest,queue, index,ConversationSource.INCA);
                    index++;
                }
            }
            Logger.INSTANCE.debug(TAG, "Finished updating conversations in DB. waiting for query messages responses (if there is))");
        } else {
            // Reached only when the history flag is 0, because two empty lists returned earlier.
            // Conversations are saved with no queue and no fetcher thread.
            int index = 0;
            if (umsConversations != null)
            for (ConversationData conversation : umsConversations) {
                processConversation(conversation,false,null, index, ConversationSource.UMS);
                index++;
            }

            if (incaConversations != null)
            for (ConversationData conversation : incaConversations) {
                processConversation(conversation,false,null, index, ConversationSource.INCA);
                index++;
            }

            // No fetcher marks the connection updated on this path, so the sync command's
            // pre-runnable does it through onConversationsSaved.
            DatabaseCommand command = appContext.dataStore.createSyncCommand();
            command.setPreRunnable(() -> { onConversationsSaved(brandId); });
            command.execute();
        }
    }

    private boolean isListEmpty(List<ConversationData> umsConversations) {
        return umsConversations == null || umsConversations.size() == 0;
    }

    /**
     * Returns true when an INCA conversation has the same conversation id. A null conversation
     * counts as present and is therefore skipped, and a null INCA list means nothing is present.
     */
    private boolean isPresentInHistory(ConversationData closedUmsConversation, List<ConversationData> incaConversations) {

        if (closedUmsConversation == null) { return true; }

        if (incaConversations == null) { return false; }

        for (ConversationData incaConversation : incaConversations) {
            if (incaConversation.conversationId.equals(closedUmsConversation.conversationId)) {
                return true;
            }
        }
        Logger.INSTANCE.info(TAG, "isConversationPresentInHistory: UMS conversation " + closedUmsConversation.conversationId +
                " is missing from INCA conversations list. Fetch it from UMS."
        );
        return false;
    }

    /**
     * Continues the CLOSE path after the database close, and every dialog is stored as closed.
     * With addRequest, each dialog gets a message query when the stored conversation came back, or
     * a 0 entry when result is null so the index can still finish. Participants are queued last.
     */
    private void fetchUnreadAfterClose( final ConversationData conversationData,
                                        final boolean addRequest,
                                        final ConversationSource source,
                                        final BlockingQueue queue,
                                        final int index,
                                        final Conversation result) {
        ArrayList<Dialog> dialogs = DialogHelper.extractDialogs(conversationData);
        for (final Dialog dialog : dialogs) {
            appContext.dialogStore.updateClosedDialog(conversationData, dialog, false).getData();

            if (addRequest) {
                if (result != null) {
                    Logger.INSTANCE.debug(TAG, "Sending request to query unread messages... newer than sequence: " + result.getIndex() + " source = " + source);
                    queryMessages(conversationData, dialog, queue, index, source);
                } else {
                    enqueueQuery(queue, index, conversationData, 0);
                }
            }
        }
        queueParticipantFetches(conversationData, addRequest, queue, index);
    }

    // A conversation without stored dialogs is kept pending and the refresh fails.
    private void onDialogsLoadedFromDb(Conversation conversation, ArrayList dialogs) {
        //check dialog's list in db
        if (dialogs == null || dialogs.size() <= 0) {//refresh conversation but Dialogs missing
            // The conversation is kept so refreshConversationById can retry it.
            pendingConversations.put(conversation.getConversationId(), conversation);
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000064, "refreshConversation: Missing dialogs for conversation ID:" + conversation.getConversationId());
            throw new RuntimeException("refreshConversation: Missing dialogs for conversation ID:" + conversation.getConversationId());
        } else {
            Logger.INSTANCE.debug(TAG, "refreshConversation: dialogs found in database. Re-fetch conversation: " + conversation.getConversationId());
            fetchConversationDialogs(conversation, dialogs, true,false);
        }
    }

    /**
     * Refreshes one conversation as a single-index fetch: every non-null dialog is queried under
     * index 0, and its assigned agent's details are fetched.
     */
    private void fetchConversationDialogs(   Conversation conversation,
                                             ArrayList<Dialog> dialogs,
                                             boolean loadMessages,
                                             boolean addResolveMessage) {

        // Capacity equals the dialog count, one slot per dialog. An empty list makes
        // ArrayBlockingQueue throw IllegalArgumentException, so dialogs must not be empty.
        BlockingQueue<QueryRequest> queue = new ArrayBlockingQueue<QueryRequest>(dialogs.size());
        // A count of 1 means HistoryFetcher waits only on index 0, which all dialogs share.
        startHistoryFetch(conversation.getBrandId(), 1, queue, addResolveMessage);
        for (final Dialog dialog : dialogs) {
            if (dialog != null) {
                String agentId = dialog.getAssignedAgentId();
                concurrentFetchCount = 1;
                // Built from the full dialog list, so each queue entry lets HistoryFetcher
                // register completion listeners for every dialog of the conversation.
                ConversationData tmp = new ConversationData(conversation.getBrandId(), conversation, dialogs);
                // Open conversations use the UMS command and closed ones use INCA.
                ConversationSource source = conversation.isOpen() ? ConversationSource.UMS : ConversationSource.INCA;
                Logger.INSTANCE.info(TAG, "Fetching dialog for " + conversation.getConversationId() + " sending request to query unread messages via " + source.name() );
                queryMessages(tmp, dialog, queue, 0,source);

                // Agent details are not counted on the queue.
                conversationApi.fetchAgentDetails(conversation.getTargetId(), new String[]{agentId}, ParticipantRole.AGENT, dialog.getConversationId(), false, loadMessages);
            } else {
                Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000065, "fetchConversation: Missing open dialog in conversation: " + conversation.getConversationId());
            }
        }
    }

    /**
     * Without a timeout, the end is notified once. On timeout it is notified only from retry
     * callbacks, once per retried dialog, and not at all when no listener returns true from isRegistered().
     */
    final void finishFetchHistory(QueryRequest request, boolean timedOut) {
        //On timeout, retry the dialogs that got no messages
        if (timedOut) {
            // Iterates and clears under the map lock, which HistoryFetcher also takes when adding
            // listeners.
            synchronized (dialogFetchListeners) {
                Set<String> dialogFetchQueueSet = dialogFetchListeners.keySet();
                for (String dialogId : dialogFetchQueueSet) {
                    LocalBroadcastRegistration dialogListener = dialogFetchListeners.get(dialogId);
                    if (dialogListener != null) {
                        // A listener that is still registered never got its dialog's completed
                        // event, so that dialog gets one more query.
                        if (dialogListener.isRegistered()) {
                            Logger.INSTANCE.debug(TAG, "updateFetchHistoryListener: dialog ID has no messages: " + dialogId);
                            retryQueryMessages(request, dialogId, new SimpleTaskListener() {
                                @Override
                                public void onSuccess() {
                                    appContext.dataStore.notifyFetchHistoryEnded(true);
                                }

                                @Override
                                public void onFailure(ServerRequestType type, Throwable throwable) {
                                    appContext.dataStore.notifyFetchHistoryEnded(true);
                                }
                            });
                        }
                        // Every listener is unregistered, whether retried or not, and the map is
                        // emptied for the next fetch.
                        dialogListener.unregister();
                    }

                }

                dialogFetchListeners.clear();
            }
        } else {
            appContext.dataStore.notifyFetchHistoryEnded(true);
        }
    }

    /**
     * Queries dialogId again with a QueryMessagesTask, using the brand and conversation id of
     * request. With no request or no conversation, it returns without calling callback, so no end
     * is notified for that dialog.
     */
    private void retryQueryMessages(QueryRequest request, String dialogId, SimpleTaskListener callback) {
        if (request == null || request.conversation == null)
            return;
        Logger.INSTANCE.error(TAG, "QueryRequest timed out - ERR_00000066", null);
        QueryMessagesTask unreadTask = new QueryMessagesTask(appContext, request.conversation.brandId, request.conversation.conversationId, dialogId, true);
        unreadTask.setCallback(callback);
        unreadTask.execute();
    }

    /**
     * Looks for the conversation's dialogs in memory first and falls back to the database. Either
     * way the refresh queries messages and loads agent details, without resolve messages.
     */
    public void refreshConversation(final Conversation conversation) {
        ArrayList<Dialog> dialogs = appContext.dialogStore.getDialogsByConversationId(conversation.getConversationId());
        //check dialog's list in memory
        if (dialogs.size() == 0) {
            Logger.INSTANCE.debug(TAG, "refreshConversation: dialogs not found in memory, checking database...");
            DatabaseCommand<ArrayList> dialogCommand = appContext.dialogStore.loadDialogsByConversationId(conversation.getConversationId());
            //callback after dialog's map is fetched from database
            dialogCommand.setResultCallback(result -> onDialogsLoadedFromDb(conversation, result));
            dialogCommand.execute();
        } else {
            Logger.INSTANCE.debug(TAG, "refreshConversation: dialogs found in memory. Re-fetch conversation: " + conversation.getConversationId());
            fetchConversationDialogs(conversation, dialogs, true,false);
        }
    }

    /**
     * Method for refreshing a pending conversation with ID
     *
     * @param conversationId - conversation ID to be refreshed/updated with messages
     */
    public void refreshConversationById(String conversationId) {
        // The entry is removed before refreshConversation, which puts it back if its dialogs are
        // still missing from the database.
        if (conversationId != null && pendingConversations != null) {
            Conversation conv = pendingConversations.get(conversationId);
            if (conv != null) {
                pendingConversations.remove(conversationId);
                refreshConversation(conv);
            }
        }
    }


    /**
     * If the brand is disconnected, the fetch ends at once with false. Otherwise the dialogs are
     * fetched with resolve messages enabled and with loadMessages false for the agent details.
     */
    public void fetchConversation(Conversation targetConversation, ArrayList<Dialog> dialogs) {
        if (!appContext.connectionHandler.isConnected(targetConversation.getBrandId())) {
            Logger.INSTANCE.info(TAG, "Brand is not connected. can't fetch dialog for " + targetConversation.getConversationId());
            appContext.dataStore.notifyFetchHistoryEnded(false);
        } else {
            fetchConversationDialogs(targetConversation, dialogs, false,true);
        }
    }

    /**
     * Query messages for a conversation from the server.
     *
     * @param conversationData current server conversation
     * @param currentDialog dialog to query messages for
     * @param queue queue that receives the query results
     * @param index conversation index
     */
    private void queryMessages(final ConversationData conversationData,
                               Dialog currentDialog,
                               final BlockingQueue<QueryRequest> queue,
                               final int index,
                               ConversationSource source) {
        DialogCommand taskQueryMessage = null;
        switch (source) {
            case UMS:
                taskQueryMessage = new QueryMessagesUmsCommand(appContext, conversationData.brandId, conversationData.conversationId,
                        currentDialog.getDialogId(), currentDialog.getLastServerSequence(), false);
                break;
            case INCA:
                // An INCA conversation or dialog with a temporary id returns before anything is
                // enqueued, so such an index gets only participant entries.
                if ("TEMP_CONVERSATION".equals(conversationData.conversationId) ||
                        "TEMP_DIALOG".equals(currentDialog.getDialogId())) {
                    return;
                }
                taskQueryMessage = new IncaQueryTask(appContext, conversationData.brandId, conversationData.conversationId,
                        currentDialog.getDialogId(), false);
                break;
        }

        // Success and failure both enqueue -1, which keeps the count balanced; only the success
        // flag differs.
        taskQueryMessage.setCallback(new SimpleTaskListener() {
            @Override
            public void onSuccess() {
                enqueueQueryResult(queue, index, conversationData, -1, true);
            }

            @Override
            public void onFailure(ServerRequestType type, Throwable throwable) {
                enqueueQueryResult(queue, index, conversationData, -1, false);
            }
        });

        // The +1 goes in before execute, so a fast callback's -1 cannot be counted first.
        enqueueQuery(queue, index, conversationData, 1);
        taskQueryMessage.execute();
    }

    /**
     * Entries added here always carry success true. An interrupted put is only logged, and the
     * entry is lost.
     */
    private void enqueueQuery(BlockingQueue<QueryRequest> queue, int index, ConversationData conversationData, int numRequested) {
        try {
            Logger.INSTANCE.debug(TAG, "#" + index + " Adding " + numRequested + " to queue");
            queue.put(new QueryRequest(index, numRequested, conversationData, true));
        } catch (InterruptedException e) {
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000067, "#" + index + " Problem adding to query messages queue", e);
        }
    }

    private void enqueueQueryResult(BlockingQueue<QueryRequest> queue, int index, ConversationData conversationData, int numRequested, boolean success) {
        try {
            Logger.INSTANCE.debug(TAG, "#" + index + " Adding " + numRequested + " to queue");
            queue.put(new QueryRequest(index, numRequested, conversationData, success));
        } catch (InterruptedException e) {
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000068, "#" + index + " Problem adding to query messages queue", e);
        }
    }

    /**
     * Runs a new HistoryFetcher on its own thread. The concurrentFetchCount parameter is the
     * number of indexes the fetcher waits on, not the field.
     */
    private void startHistoryFetch(String brandId, int concurrentFetchCount, BlockingQueue<QueryRequest> queue, boolean resolveMessagesEnabled) {
        HistoryFetcher fetcher = new HistoryFetcher(this, concurrentFetchCount, queue, resolveMessagesEnabled, brandId);
        Thread t = new Thread(fetcher);
        t.start();
    }


    /**
     * Pre-runnable of the sync command used when no fetcher runs; it marks the connection's
     * conversations as updated.
     */
    private void onConversationsSaved(String brandId) {
        Logger.INSTANCE.debug(TAG, "Finished updating conversations in DB. waiting for query messages responses (if there is))");
        appContext.connectionHandler.getConnection(brandId).setConversationsUpdated(true);
    }
}
