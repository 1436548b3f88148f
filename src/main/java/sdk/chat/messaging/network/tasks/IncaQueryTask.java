/*
 * Requests a dialog's events from the history service and turns each entry of the response's
 * "events" array into a ChangeEvent. The events go to MessagingEventHandler as one batch. Success
 * is reported only after a data store sync command has run. Parse and handling errors take the
 * same onError path as transport failures.
 */
package sdk.chat.messaging.network.tasks;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.http.RequestDispatcher;
import com.evdedex.infra.network.http.request.UrlHttpRequest;

import app.conversation.command.DialogCommand;
import app.conversation.data.notification.ChangeEvent;
import app.messaging.MessagingController;
import app.messaging.ServerRequestType;
import app.messaging.socket.handlers.MessagingEventHandler;
import app.sdk.messaging.command.tasks.FetchConversationsTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queries the messages of a closed conversation's dialog from the history service (INCA) and
 * stores them; the callback hears the result once they are stored.
 */
public class IncaQueryTask extends DialogCommand {
    private static final String TAG = "IncaQueryTask";

    public IncaQueryTask(MessagingController session, String brandId, String conversationId, String dialogId, boolean isPersistent) {
        super(session, brandId, conversationId, dialogId, isPersistent);
    }

    @Override
    public void execute() {
        // Only the dialog's events path is given here; historyRequest builds the rest of the
        // request for the brand.
        UrlHttpRequest request = FetchConversationsTask.historyRequest(session, brandId, "/dialogs/" + dialogId + "/events");
        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray events = new JSONObject(response).getJSONArray("events");
                    List<ChangeEvent> changes = new ArrayList<>();
                    for (int i = 0; i < events.length(); i++) {
                        // One malformed entry throws out of the loop, so the whole batch is
                        // dropped and none of it is handled.
                        changes.add(new ChangeEvent(events.getJSONObject(i)));
                    }
                    new MessagingEventHandler(session).onEvents(changes, false);
                } catch (Exception e) {
                    // Calling onError directly reuses its logging and failure callback. The return
                    // keeps the success report from running as well.
                    onError(e);
                    return;
                }
                // Reported once the messages queued before it are stored.
                session.dataStore.createSyncCommand().setSuccessCallback(ignored -> {
                    // callback is checked for null on both paths, so the task can run without a
                    // listener.
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }).execute();
            }

            @Override
            public void onError(Exception e) {
                Logger.INSTANCE.warn(TAG, "No history of dialog " + dialogId, e);
                if (callback != null) {
                    callback.onFailure(ServerRequestType.QUERY_MESSAGES, e);
                }
            }
        });
        RequestDispatcher.dispatch(request);
    }
}
