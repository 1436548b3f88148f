package app.messaging.socket.handlers;

import com.evdedex.infra.network.socket.ResponseHandler;

import app.conversation.data.notification.ConversationChangeNotification;
import app.messaging.MessagingController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the notifications of changed conversations the server pushes on the socket.
 */
public class ConversationChangeHandler extends ResponseHandler<ConversationChangeNotification, Object> {
    private final MessagingController controller;

    public ConversationChangeHandler(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public String getResponseType() {
        return "cqm.ExConversationChangeNotification";
    }

    @Override
    protected ConversationChangeNotification parseResponse(JSONObject json) throws JSONException {
        return new ConversationChangeNotification(json);
    }

    @Override
    protected boolean handleResponse(ConversationChangeNotification notification) {
        // TODO controller: turn each UPSERT/DELETE change into ConversationData and update the stores
        // (FetchConversationManager.updateConversations / ConversationStore), telling the app of started/closed ones.
        throw new UnsupportedOperationException("TODO controller: conversation changes");
    }
}
