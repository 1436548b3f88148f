/*
 * Keeps the sequence ranges fetched per dialog in two parallel lists and clears them on reset,
 * close and release. It also removes a target's stored draft and logs TTR type updates. Index i of
 * ranges and index i of rangeDialogs always describe the same range. For that reason every method
 * touching them is synchronized and changes both lists together.
 */
package app.conversation;

import com.evdedex.infra.consumer.LpPreferences;
import com.evdedex.infra.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * What the conversation screen of one target keeps in memory for the consumer: the draft (kept
 * in preferences) and the ranges of sequences fetched per dialog.
 */
public class Consumer {
    private final String targetId;
    /**
     * Each entry is {fromSeq, toSeq, fromMissingSeq, toMissingSeq}, and its dialog id sits at the
     * same index of rangeDialogs.
     */
    private final List<long[]> ranges = new ArrayList<>();
    private final List<String> rangeDialogs = new ArrayList<>();

    public Consumer(String targetId) {
        this.targetId = targetId;
    }

    public void onTtrTypeUpdated(String targetId, long requestId) {
        Logger.INSTANCE.debug("Consumer", "TTR type of " + targetId + " updated (request " + requestId + ")");
    }

    public void clearDraft(String targetId) {
        // The draft is keyed by the target passed here, not by this object's target.
        LpPreferences.getInstance().remove("KEY_TYPED_TEXT", targetId);
    }

    public synchronized void clearAllMessages() {
        ranges.clear();
        rangeDialogs.clear();
    }

    public void resetMessages() {
        clearAllMessages();
    }

    public synchronized void clearLocalMessages(String dialogId) {
        // Walks from the end so that removing index i leaves the indexes still to visit unchanged.
        for (int i = rangeDialogs.size() - 1; i >= 0; i--) {
            if (rangeDialogs.get(i).equals(dialogId)) {
                rangeDialogs.remove(i);
                ranges.remove(i);
            }
        }
    }

    public void onConversationClosed() {
        clearAllMessages();
    }

    public void release() {
        clearAllMessages();
    }

    /** Records the fetched sequence range of the dialog and the missing part; gives the range's id. */
    public synchronized long saveMessage(String dialogId, long fromSeq, long toSeq, long fromMissingSeq, long toMissingSeq) {
        // Example: in an empty store, saving ranges of dialogs d1 and then d2 gives ids 0 and 1,
        // the indexes at which they were added.
        ranges.add(new long[]{fromSeq, toSeq, fromMissingSeq, toMissingSeq});
        rangeDialogs.add(dialogId);
        return ranges.size() - 1;
    }
}
