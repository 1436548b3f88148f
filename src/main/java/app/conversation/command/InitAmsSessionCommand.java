/*
 * Brings up a session by running a fixed queue of tasks one at a time: subscribe, fetch
 * conversations, handle pending messages, refresh stale conversations, subscribe ex-conversations,
 * then get the agent user. Each task that succeeds calls execute again, which takes the next task,
 * and success is reported to the callback once the queue is empty. A failure stops the chain and
 * passes the error to the callback.
 */
package app.conversation.command;

import com.evdedex.infra.RequestTask;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.Connectivity;

import app.messaging.MessagingController;
import app.messaging.ServerRequestType;
import app.sdk.messaging.command.tasks.FetchConversationsTask;
import app.conversation.fetch.GetAgentUserTask;
import app.conversation.fetch.HandlePendingMessagesTask;
import app.conversation.fetch.RefreshNotUpdatedConversationsTask;
import app.conversation.fetch.SimpleTask;
import app.conversation.fetch.SimpleTaskListener;
import app.sdk.messaging.command.tasks.SubscribeConversationsTask;
import app.conversation.fetch.SubscribeExConversationsTask;

import java.util.LinkedList;

public class InitAmsSessionCommand implements RequestTask {
    private static final String TAG = "InitAmsSessionCommand";

    protected final MessagingController session;
    protected String accountId;
    /**
     * Consumed from the front by runNextStep, so the list shrinks by one task per step and is not
     * refilled.
     */
    protected LinkedList<SimpleTask> steps = new LinkedList<>();
    protected ResponseCallback<Object, Throwable> callback;

    public InitAmsSessionCommand(MessagingController session, String brandId, ResponseCallback<Object, Throwable> callback) {
        this.session = session;
        this.accountId = brandId;
        this.callback = callback;
        // Because addSteps runs inside the constructor, an override in a subclass runs before that
        // subclass's own field initializers.
        addSteps();
    }

    /**
     * Takes the next task, gives it the brand id, and attaches a new listener. On success the
     * listener re-enters execute; on failure the remaining tasks are left unrun.
     */
    private void runNextStep() {
        SimpleTask step = steps.removeFirst();
        step.setBrandId(accountId);
        step.setListener(new SimpleTaskListener() {
            @Override
            public void onSuccess() {
                InitAmsSessionCommand.this.execute();
            }

            @Override
            public void onFailure(ServerRequestType request, Throwable error) {
                Logger.INSTANCE.debug(TAG, request.name() + " failed");
                callback.onError(error);
            }
        });
        step.execute();
    }

    protected void addSteps() {
        steps.add(new SubscribeConversationsTask(session));
        steps.add(new FetchConversationsTask(session));
        steps.add(new HandlePendingMessagesTask(session.dataStore, session.conversationStore, session.dialogStore, session.connectionHandler));
        steps.add(new RefreshNotUpdatedConversationsTask(session));
        steps.add(new SubscribeExConversationsTask(session));
        steps.add(new GetAgentUserTask(session));
    }

    @Override
    public void execute() {
        // With all six tasks done, the seventh call to execute ends up here and reports success
        // with a null result.
        if (steps.size() == 0) {
            callback.onSuccess(null);
        } else if (Connectivity.isConnected()) {
            // When not connected, no step runs and the callback is not called, so the queue stays
            // as it is until execute is called again.
            com.evdedex.infra.utils.SdkTasks.execute(() -> runNextStep());
        }
    }
}
