/*
 * Abstract base for dialog-scoped requests. It holds the controller, brand, conversation and
 * dialog ids and a persistence flag, and subclasses implement execute. An optional completion
 * listener starts as null and is supplied through setCallback, which subclasses may override to
 * add work.
 */
package app.conversation.command;

import com.evdedex.infra.RequestTask;

import app.messaging.MessagingController;
import app.conversation.fetch.SimpleTaskListener;

public abstract class DialogCommand implements RequestTask {
    protected final MessagingController session;
    protected final String brandId;
    protected final String conversationId;
    protected final String dialogId;
    /**
     * Not final, unlike the ids, so a subclass may change it after construction.
     */
    protected boolean isPersistent;
    protected SimpleTaskListener callback = null;

    public DialogCommand(MessagingController session,
                         String brandId,
                         String conversationId,
                         String dialogId,
                         boolean isPersistent) {
        this.session = session;
        this.brandId = brandId;
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.isPersistent = isPersistent;
    }

    public void setCallback(SimpleTaskListener callback) {
        this.callback = callback;
    }
}
