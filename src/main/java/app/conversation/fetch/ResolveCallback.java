/*
 * Completes one resolve message added by HistoryFetcher: success and error both remove it from the
 * shared pendingResolves list. When that list is empty and the fetcher has cleared its count map,
 * the fetch is finished, not timed out, with the request captured at construction.
 */
package app.conversation.fetch;

import android.util.SparseIntArray;

import com.evdedex.infra.log.Logger;
import com.evdedex.infra.ResponseCallback;

import java.util.ArrayList;

class ResolveCallback implements ResponseCallback<Void, Exception> {
    final HistoryFetcher historyFetcher;
    final ArrayList pendingResolves;
    final FetchConversationManager.QueryRequest request;
    final SparseIntArray queryCounts;

    ResolveCallback(HistoryFetcher historyFetcher, ArrayList pendingResolves, SparseIntArray queryCounts, FetchConversationManager.QueryRequest request) {
        this.historyFetcher = historyFetcher;
        this.pendingResolves = pendingResolves;
        this.queryCounts = queryCounts;
        this.request = request;
    }

    @Override
    public void onError(Exception e) {
        Logger.INSTANCE.warn("FetchConversationManager", "Failed adding resolve message.", e);
        checkAllDone();
    }

    @Override
    public void onSuccess( Void result) {
        checkAllDone();
    }

    private void checkAllDone() {
        pendingResolves.remove(this);
        // queryCounts is empty only after the fetcher has left its loop. If the fetcher's finally
        // block ran while resolves were pending, this is the only place the fetch ends.
        if (pendingResolves.isEmpty() && queryCounts.size() == 0) {
            historyFetcher.finishHistoryFetch(request, false);
        }
    }
}
