/*
 * Tracks which dialogs have a messaging-events subscription on the socket, and announces through
 * LocalBroadcast when a dialog's first event has arrived. subscribedDialogs holds three states per
 * dialog id: absent (not subscribed, or cleared), true (request sent, first event awaited) and
 * false (first event consumed). subscribe() sends the request and records the state;
 * consumeEvent() moves true to false with a success broadcast. clearSubscriptions() forgets every
 * state, so the next subscribe() sends again. dialogFlags keeps a separate per-key flag that
 * takeFirstFlag() reads.
 */
package app.conversation.fetch;

import android.os.Bundle;

import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.utils.LocalBroadcast;

import app.messaging.MessagingController;
import app.conversation.request.SubscribeMessagingEventsRequest;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SubscriptionManager {

    private HashMap<String, Boolean> subscribedDialogs = new HashMap<>();
    /**
     * Not cleared by clearSubscriptions(), so these flags outlive a reset of subscribedDialogs.
     */
    private HashMap<String, Boolean> dialogFlags = new HashMap<>();

    public static final Companion Companion = new Companion(null);

    private static final String errorMessageKey = "TASK_ERROR_MESSAGE";
    private static final String completedEventKey = "MESSAGE_EVENT_COMPLETED";
    private static final String successKey = "TASK_SUCCESS";

    public final static class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getErrorMessageKey() {
            return SubscriptionManager.getErrorMessageKey();
        }

        public final String getCompletedEventKey() {
            return SubscriptionManager.getCompletedEventKey();
        }

        public final String getSuccessKey() {
            return SubscriptionManager.getSuccessKey();
        }

        /**
         * Broadcasts with success set to false, under the completed-event key followed by the
         * conversation id; for example, MESSAGE_EVENT_COMPLETED plus c1 gives
         * MESSAGE_EVENT_COMPLETEDc1.
         */
        public final void notifyConversationCompleted(String conversationId) {
            Intrinsics.checkNotNullParameter(conversationId, "conversationId");
            Bundle bundle = new Bundle();
            bundle.putBoolean(SubscriptionManager.Companion.getSuccessKey(), false);
            LocalBroadcast.send(SubscriptionManager.Companion.getCompletedEventKey() + conversationId, bundle);
        }

    }

    public static final String getErrorMessageKey() {
        return errorMessageKey;
    }

    public static final String getCompletedEventKey() {
        return completedEventKey;
    }

    public static final String getSuccessKey() {
        return successKey;
    }

    public final void subscribe(MessagingController controller, final String brandID, final String conversationId, final String dialogId, int lastReceivedSeq, boolean isFirst) {
        Intrinsics.checkNotNullParameter(controller, "controller");
        Intrinsics.checkNotNullParameter(brandID, "brandID");
        Intrinsics.checkNotNullParameter(conversationId, "conversationId");
        Intrinsics.checkNotNullParameter(dialogId, "dialogId");

        // A sequence of -1 is sent as 0.
        if (lastReceivedSeq == -1) {
            lastReceivedSeq = 0;
        }

        String connectionUrl = controller.brandManager.getConnectionUrl(brandID);
        // Returning here records nothing, so a later call made when a URL is available still
        // subscribes.
        if (connectionUrl == null) {
            Logger.INSTANCE.warn("SubscriptionManager", "The brand (wih ID: " + brandID + ") has no connection URL!");
            return;
        }

        // A dialogId seen before is not subscribed again until clearSubscriptions(); once its
        // first event was consumed, its completion is broadcast again at once.
        if (!subscribedDialogs.containsKey(dialogId)) {
            Logger logger = Logger.INSTANCE;
            logger.warn("SubscriptionManager", "Adding subscription for dialogId: " + dialogId + " from seq: " + lastReceivedSeq);
            subscribedDialogs.put(dialogId, true);
            dialogFlags.put(dialogId, isFirst);
            SubscribeMessagingEventsRequest subscribeRequest = new SubscribeMessagingEventsRequest(connectionUrl, conversationId, dialogId, lastReceivedSeq);
            SocketManager.getInstance().send(subscribeRequest);

        } else {
            Logger logger2 = Logger.INSTANCE;
            logger2.warn("SubscriptionManager", "Already added subscription for dialogId: " + dialogId + " Subscription already exists!");
            // While the state is still true the first event is still awaited, so nothing is
            // broadcast here; consumeEvent() will send it.
            if (Intrinsics.areEqual(subscribedDialogs.get(dialogId), Boolean.FALSE)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean(successKey, true);
                LocalBroadcast.send(completedEventKey + dialogId, bundle);
            }
        }
    }

    public final void clearSubscriptions() {
        subscribedDialogs.clear();
    }

    /**
     * Returns true only for the first event after a subscription. That call broadcasts success and
     * flips the state to false, so later events, and events for unknown dialog ids, return false
     * without a broadcast.
     */
    public final boolean consumeEvent(String dialogId) {
        Intrinsics.checkNotNullParameter(dialogId, "dialogId");
        Boolean subscribed = subscribedDialogs.get(dialogId);
        if (subscribed == null) {
            subscribed = Boolean.valueOf(false);
        }

        if (Intrinsics.areEqual(subscribed, Boolean.TRUE)) {
            Logger logger = Logger.INSTANCE;
            logger.warn("SubscriptionManager", "onReceivedEvent! sending intent notification received for dialogId: " + dialogId);
            Bundle bundle = new Bundle();
            bundle.putBoolean(successKey, true);
            LocalBroadcast.send(completedEventKey + dialogId, bundle);
            subscribedDialogs.put(dialogId, false);
        }

        return subscribed;
    }

    public final boolean takeFirstFlag(String conversationId) {
        Intrinsics.checkNotNullParameter(conversationId, "conversationId");

        // A missing entry reads as false. The entry is then set to true, so for a key stored with
        // isFirst false the first call returns false and each later call returns true.
        boolean value = dialogFlags.get(conversationId) == null ? false : dialogFlags.get(conversationId);
        dialogFlags.put(conversationId, true);
        return value;
    }
}
