package app.messaging.socket.handlers;

import com.evdedex.infra.network.socket.ResponseHandler;

import app.conversation.data.notification.MessagingEventNotification;
import app.messaging.MessagingController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the messaging events (messages, statuses, chat states) the server pushes for the
 * subscribed dialogs.
 */
public class MessagingEventHandler extends ResponseHandler<MessagingEventNotification, Object> {
    private final MessagingController controller;

    public MessagingEventHandler(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public String getResponseType() {
        return MessagingEventNotification.Companion.getType();
    }

    @Override
    protected MessagingEventNotification parseResponse(JSONObject json) throws JSONException {
        return new MessagingEventNotification(json);
    }

    @Override
    protected boolean handleResponse(MessagingEventNotification notification) {
        // TODO controller: store each event (messages, accept statuses, chat states, forms), update the dialog's
        // sequence, and call getNotificationHelper().consumeEvent(dialogId) for each dialog that got events.
        throw new UnsupportedOperationException("TODO controller: messaging events");
    }
}
