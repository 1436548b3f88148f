package app.conversation;

import com.evdedex.infra.ResponseCallback;

import app.messaging.MessagingController;

/**
 * Adds the system messages the conversation screen shows, such as the resolve message of a
 * closed dialog.
 */
public class UiController {
    private final MessagingController controller;

    public UiController(MessagingController controller) {
        this.controller = controller;
    }

    /** Stores the "conversation resolved" message after the closed dialog's last message. */
    public void addResolveMessage(String targetId, Dialog dialog, String consumerId, long endTimestamp, boolean updateUi,
                                  ResponseCallback<Void, Exception> callback) {
        // TODO stores: add the dialog's resolve system message (once) at endTimestamp and call back.
        throw new UnsupportedOperationException("TODO stores: add resolve message");
    }
}
