/*
 * Waits on the queue that FetchConversationManager fills, summing +1 and -1 entries per
 * conversation index. It stops when every index from 0 to queryCount - 1 is back at 0, when no
 * entry comes for 15 seconds, or when a socket-down entry arrives. Along the way it registers a
 * completion listener for each dialog it sees. When an index finishes successfully, it adds
 * resolve messages for closed dialogs through ResolveCallback. The end is reported through
 * finishHistoryFetch, either from run's finally block or, while resolve messages are pending, from
 * the last ResolveCallback.
 */
package app.conversation.fetch;

import android.content.Context;
import android.content.Intent;
import android.util.SparseIntArray;

import com.evdedex.infra.log.Logger;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.Connectivity;
import com.evdedex.infra.LocalBroadcastRegistration;

import app.conversation.data.types.CloseReason;
import app.conversation.data.types.ConversationState;
import app.conversation.data.types.DialogState;
import app.conversation.ConversationData;
import app.conversation.Dialog;
import app.conversation.DialogHelper;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

class HistoryFetcher implements Runnable {
    private static final String TAG = "FetchConversationManager";

    final BlockingQueue queue;
    final int queryCount;
    final boolean resolveMessagesEnabled;
    /**
     * Registered at the start of run and unregistered in finally, or earlier when the socket
     * reports not ready.
     */
    LocalBroadcastRegistration socketReadyReceiver;

    final String brandId;

    final FetchConversationManager fetchManager;

    HistoryFetcher(FetchConversationManager fetchManager, int queryCount, BlockingQueue queue, boolean resolveMessagesEnabled, String brandId) {
        this.fetchManager = fetchManager;
        this.queryCount = queryCount;
        this.queue = queue;
        this.resolveMessagesEnabled = resolveMessagesEnabled;
        this.brandId = brandId;
    }

    @Override
    public void run() {
        FetchConversationManager.QueryRequest timeoutRequest = null;
        ArrayList pendingResolves = new ArrayList();
        boolean timeoutOccured = false;
        try {
            // With no network an IllegalStateException is thrown and caught below. The fetch then
            // ends at once and is reported as not timed out.
            boolean isInternetConnected = Connectivity.isConnected();
            if (isInternetConnected) {
                registerSocketReadyReceiver();

                // Counts per index. An index never seen reads as -1 in allQueriesDone, so it is
                // not done.
                SparseIntArray queryCountMap = new SparseIntArray(queryCount);
                boolean allQueriesDone = false;
                while (!allQueriesDone) {
                    // Results might be out of request bound
                    // if not all requests got response within timeout.
                    FetchConversationManager.QueryRequest result = (FetchConversationManager.QueryRequest) queue.poll(15L, TimeUnit.SECONDS);
                    if (result != null) {
                        //start dialog receive listener
                        ConversationData mConversationData = result.conversation;
                        if (mConversationData != null && mConversationData.dialogs != null) {
                            app.conversation.data.history.Dialog[] dialogs = mConversationData.dialogs;
                            for (final app.conversation.data.history.Dialog dialog : dialogs) {
                                String dialogId = dialog.dialogId;
                                // This lock is shared with finishFetchHistory, which iterates and
                                // clears the same map.
                                synchronized (fetchManager.dialogFetchListeners) {
                                    // Keeps one listener per dialog id for the whole fetch, even
                                    // though each entry carries all of its conversation's dialogs.
                                    if (fetchManager.dialogFetchListeners.get(dialogId) == null) {
                                        LocalBroadcastRegistration.Builder builder = new LocalBroadcastRegistration.Builder();
                                        builder.addAction(SubscriptionManager.Companion.getCompletedEventKey() + dialogId);
                                        LocalBroadcastRegistration registration = builder.build(
                                                (context, intent) -> onDialogReceived(dialogId, context, intent)
                                        );
                                        fetchManager.dialogFetchListeners.put(dialogId, registration);
                                    }
                                }
                            }
                        }
                        Logger.INSTANCE.debug(TAG, "waitFetchConversationFinished: didDialogGetMessages == " + fetchManager.dialogFetchListeners.size());
                        // Remembers the latest entry, which finishFetchHistory later uses as the
                        // request for retries.
                        timeoutRequest = result;
                    }
                    // The socket-down entry with index -1 ends the loop the same way as a timeout.
                    if (result == null || result.index == -1) {
                        Logger.INSTANCE.warn(TAG, "Fetching history thread was interrupted or timeout expired");
                        allQueriesDone = true;
                        timeoutOccured = true;
                        continue;
                    }

                    // Only the entry that brings the sum to 0 decides success. For example, +1
                    // query, +1 user, -1 failed query, -1 user gives 0 with success true.
                    int numMap = queryCountMap.get(result.index) + result.resultCount;
                    boolean success = result.success;
                    queryCountMap.put(result.index, numMap);

                    Logger.INSTANCE.debug(TAG, "query maps requests " + queryCountMap + " new value = " + numMap + " addResolveMessage = " + resolveMessagesEnabled + " success = " + success);
                    if (numMap == 0) {
                        ConversationData conversation = result.conversation;
                        if (success && resolveMessagesEnabled && needsResolveMessage(conversation)) {
                            // No resolve message for conversations closed by timeout or by the system
                            CloseReason closeReason = conversation.closeReason;
                            if (closeReason != CloseReason.TIMEOUT && closeReason != CloseReason.SYSTEM) {
                                // Each resolve gets its own callback, tracked in pendingResolves
                                // so that the end of the fetch waits for it.
                                ResolveCallback callback = new ResolveCallback(this, pendingResolves, queryCountMap, timeoutRequest);
                                pendingResolves.add(callback);
                                addResolveMessages(result, callback);
                            }
                        }
                        // Checked only when some index reaches 0, since no other entry can
                        // complete the set.
                        allQueriesDone = allQueriesDone(queryCountMap);
                    }
                }
                // Clearing the map after the loop lets ResolveCallback see size 0 and finish the
                // fetch once the last resolve is done; before this point it cannot.
                queryCountMap.clear();

            } else {
                Logger.INSTANCE.debug(TAG, "Can't fetch history from server. no network. ");
                throw new IllegalStateException("Can't fetch history from server.  no network.");
            }
        } catch (Exception e) {
            Logger.INSTANCE.warn(TAG, "Failed fetching messages from history: ", e);
        } finally {
            // Lets the next fetch request the same agents again.
            fetchManager.pendingAgentIds.clear();
            if (socketReadyReceiver != null) {
                socketReadyReceiver.unregister();
            }

            if (pendingResolves.isEmpty()) {
                finishHistoryFetch(timeoutRequest, timeoutOccured);
            } else {//resolve messages exists so do nothing until their complete callback
                Logger.INSTANCE.debug(TAG, "Finished fetching messages from history but we are still waiting for Resolve messages to be added to DB...");
            }
        }
    }

    /**
     * True only when each index from 0 to queryCount - 1 holds exactly 0, with the last index
     * checked first as a shortcut. For queryCount 3 and counts {0: 0, 2: 0}, index 1 reads -1 and
     * the result is false.
     */
    protected boolean allQueriesDone(SparseIntArray queryCountMap) {
        if (queryCountMap.get(queryCount - 1, -1) == 0) {
            for (int i = 0; i < queryCount; i++) {
                if (queryCountMap.get(i, -1) != 0) {
                    return false;
                }
                if (i == queryCount - 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks the connection's conversations updated if the brand is connected and they are not yet
     * marked, then hands off to finishFetchHistory.
     */
    protected void finishHistoryFetch(FetchConversationManager.QueryRequest timeoutRequest, boolean timeoutOccured) {
        if (!fetchManager.appContext.connectionHandler.getConnection(brandId).areConversationsUpdated() && fetchManager.appContext.connectionHandler.isConnected(brandId)) {
            fetchManager.appContext.connectionHandler.getConnection(brandId).setConversationsUpdated(true);
        }
        fetchManager.finishFetchHistory(timeoutRequest, timeoutOccured);
        Logger.INSTANCE.debug(TAG, "Finished fetching messages from history ! ");
    }

    /**
     * Unregistering marks the dialog as having received messages, so a timeout does not retry it;
     * the entry stays in the map.
     */
    private void onDialogReceived(String dialogId, Context context, Intent intent) {
        LocalBroadcastRegistration listener = fetchManager.dialogFetchListeners.get(dialogId);
        if (listener != null) {
            listener.unregister();
        }
    }

    /**
     * Adds a resolve message for each closed dialog, all with the same callback. ArrayList.remove
     * drops the callback on its first completion, so later completions change nothing.
     */
    private void addResolveMessages(final FetchConversationManager.QueryRequest result, final ResponseCallback<Void, Exception> callback) {
        final ConversationData conversationData = result.conversation;

        Logger.INSTANCE.debug(TAG, "Adding resolve message to " + conversationData.conversationId + " index = " + result.index + " numConversationToUpdateUI = " + fetchManager.concurrentFetchCount);
        ArrayList<Dialog> dialogs = DialogHelper.extractDialogs(conversationData);

        boolean added = false;
        for (final Dialog dialog : dialogs) {
            if (dialog.getState() == DialogState.CLOSE) {
                added = true;
                fetchManager.uiController.addResolveMessage(conversationData.targetId, dialog, conversationData.getPrimaryConsumerId(), dialog.getEndTimestamp(), result.index >= fetchManager.concurrentFetchCount, callback);
            }
        }
        // A closed conversation with no closed dialog adds nothing, so its resolve is done here.
        if (!added) {
            callback.onSuccess(null);
        }
    }

    /**
     * A closed conversation always needs a resolve message; an open one needs it only if some
     * dialog is closed.
     */
    private boolean needsResolveMessage(ConversationData conversation) {
        if (conversation.state == ConversationState.CLOSE) {
            return true;
        }
        ArrayList<Dialog> dialogs = DialogHelper.extractDialogs(conversation);
        for (final Dialog dialog : dialogs) {
            if (dialog.getState() == DialogState.CLOSE) {
                return true;
            }
        }
        return false;
    }

    /**
     * A not-ready socket stops the receiver and ends the loop with an index -1 entry. add does not
     * block, but it throws IllegalStateException if the queue is full.
     */
    private void onSocketReady(BlockingQueue queue, Context context, Intent intent) {
        boolean socketReady = intent.getBooleanExtra("BROADCAST_KEY_SOCKET_READY_EXTRA", false);
        if (!socketReady) {
            if (socketReadyReceiver != null) {
                socketReadyReceiver.unregister();
            }

            queue.add(fetchManager.new QueryRequest(-1, -1, null, false));
        }
    }

    private void registerSocketReadyReceiver() {
        LocalBroadcastRegistration.Builder builder = new LocalBroadcastRegistration.Builder();
        builder.addAction("BROADCAST_KEY_SOCKET_READY_ACTION");
        // Routes the socket-ready action to onSocketReady with this fetcher's queue.
        socketReadyReceiver = builder.build(
                (context, intent) -> onSocketReady(queue, context, intent)
        );
    }

}
