/*
 * Builds a SYSTEM_RESOLVED chat message for a closed dialog and stores it through the controller's
 * data store, then reports success to an optional callback.
 */
package app.conversation;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.utils.EncryptionVersion;

import app.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;

/**
 * Adds the system messages the conversation screen shows, such as the resolve message of a
 * closed dialog.
 */
public class UiController {
    private final MessagingController controller;

    public UiController(MessagingController controller) {
        this.controller = controller;
    }

    /**
     * Stores the "conversation resolved" message of the closed dialog at its end time, once (its
     * event id is the dialog's). Its text is who closed the dialog.
     */
    public void addResolveMessage(String targetId, Dialog dialog, String consumerId, long endTimestamp, boolean updateUi,
                                  ResponseCallback<Void, Exception> callback) {
        // The event id is "resolved:" plus the dialog id, so each dialog has one fixed id for its
        // resolve message. The message is marked RECEIVED with no encryption.
        ChatMessage message = new ChatMessage(consumerId, String.valueOf(dialog.getClosedBy()), endTimestamp,
                dialog.getDialogId(), "resolved:" + dialog.getDialogId(), ChatMessage.MessageType.SYSTEM_RESOLVED,
                ChatMessage.MessageState.RECEIVED, EncryptionVersion.NONE);
        // The callback may be null and is called only when the store reports success.
        controller.dataStore.addMessage(message, false).setSuccessCallback(rowId -> {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }).execute();
    }
}
