package app.conversation;

/**
 * What the conversation screen of one target keeps in memory for the consumer: the draft, the
 * loaded messages and the ranges of sequences fetched.
 */
public class Consumer {
    private final String targetId;

    public Consumer(String targetId) {
        this.targetId = targetId;
    }

    public void onTtrTypeUpdated(String targetId, long requestId) {
        // TODO stores: tell the conversation screen that the TTR type of the target changed.
        throw new UnsupportedOperationException("TODO stores: TTR type updated");
    }

    public void clearDraft(String targetId) {
        // TODO stores: drop the consumer's unsent draft of the target.
        throw new UnsupportedOperationException("TODO stores: clear draft");
    }

    public void clearAllMessages() {
        // TODO stores: drop the messages kept in memory.
        throw new UnsupportedOperationException("TODO stores: clear messages");
    }

    public void resetMessages() {
        // TODO stores: reload the messages kept in memory.
        throw new UnsupportedOperationException("TODO stores: reset messages");
    }

    public void clearLocalMessages(String dialogId) {
        // TODO stores: drop the local (not yet sent) messages of the dialog.
        throw new UnsupportedOperationException("TODO stores: clear local messages");
    }

    public void onConversationClosed() {
        // TODO stores: the conversation closed: end the consumer's typing state and drop pending ranges.
        throw new UnsupportedOperationException("TODO stores: conversation closed");
    }

    public void release() {
        // TODO stores: free what is kept in memory for the target.
        throw new UnsupportedOperationException("TODO stores: release");
    }

    /** Records the fetched sequence range of the dialog and the missing part; gives the range's id. */
    public long saveMessage(String dialogId, long fromSeq, long toSeq, long fromMissingSeq, long toMissingSeq) {
        // TODO stores: record the fetched and missing sequence ranges of the dialog.
        throw new UnsupportedOperationException("TODO stores: save message range");
    }
}
