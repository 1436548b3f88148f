/*
 * Mirrors MessagingCallback events as in-process broadcasts through LocalBroadcastManager. Each
 * public method packs its arguments into a Bundle, either with a small helper (flag, info, event)
 * or inline, and hands the Bundle to send, which builds the action from PREFIX and the event name.
 * Enum arguments travel as their name() strings, and absent objects leave the Bundle empty, so
 * receivers must treat every extra as possibly null. Deprecated callbacks such as onConsumerId and
 * onCloseReason have no broadcast here.
 */
package app.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.messaging.data.AgentDetails;
import app.messaging.ConnectionError;
import app.messaging.ConnectionStep;
import app.sdk.api.model.ConversationInfo;
import app.sdk.messaging.conversation.ConversationEvent;
import app.sharing.SharingType;

/**
 * Sends what the app hears through MessagingCallback also as local broadcasts: the action is
 * PREFIX plus the callback's name (e.g. "com.evdedex.messaging.onConnected"), the values are extras.
 */
public final class MessagingBroadcast {
    /**
     * Action prefix. For example, broadcastRating sends the action
     * "com.evdedex.messaging.onRating". Receivers filter on the full string, so changing this
     * prefix or any event name breaks every registered receiver.
     */
    public static final String PREFIX = "com.evdedex.messaging.";

    private MessagingBroadcast() {
    }

    /**
     * A null context drops the event without an error, and a null bundle sends a bare action with
     * no extras.
     */
    private static void send(Context context, String event, Bundle extras) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(PREFIX + event);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Builds a bundle holding one boolean. broadcastSharingState starts from this bundle and adds
     * the sharing type afterwards.
     */
    private static Bundle flag(String key, boolean value) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(key, value);
        return bundle;
    }

    /**
     * A null info leaves the bundle empty. A null close reason, as for an open conversation, puts
     * the closeReason key with a null value.
     */
    private static Bundle info(ConversationInfo info) {
        Bundle bundle = new Bundle();
        if (info != null) {
            bundle.putString("conversationId", info.getConversationId());
            bundle.putString("closeReason", info.getCloseReason() != null ? info.getCloseReason().name() : null);
        }
        return bundle;
    }

    /**
     * Copies the message's event id, dialog id and text. A null message gives an empty bundle, but
     * the broadcast is still sent.
     */
    private static Bundle event(ConversationEvent message) {
        Bundle bundle = new Bundle();
        if (message != null) {
            bundle.putString("eventId", message.getEventId());
            bundle.putString("dialogId", message.getDialogId());
            bundle.putString("text", message.getText());
        }
        return bundle;
    }

    /**
     * Typing and read-receipt state both use the key "enabled"; only the action name tells them
     * apart.
     */
    public static void broadcastTypingIndicator(Context context, boolean enabled) {
        send(context, "onTypingIndicator", flag("enabled", enabled));
    }

    public static void broadcastReadReceipts(Context context, boolean enabled) {
        send(context, "onReadReceipts", flag("enabled", enabled));
    }

    public static void broadcastConversationStarted(Context context, ConversationInfo conversationInfo) {
        send(context, "onConversationStarted", info(conversationInfo));
    }

    public static void broadcastConversationClosed(Context context, ConversationInfo conversationInfo) {
        send(context, "onConversationClosed", info(conversationInfo));
    }

    /**
     * The step is sent as its enum name and the reason as given; either value may be null.
     */
    public static void broadcastConnectionStep(Context context, ConnectionStep step, String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("step", step != null ? step.name() : null);
        bundle.putString("reason", reason);
        send(context, "onConnectionStep", bundle);
    }

    /**
     * Same shape as the step broadcast: the error's enum name plus the free-form arg.
     */
    public static void broadcastConnectionError(Context context, ConnectionError error, String arg) {
        Bundle bundle = new Bundle();
        bundle.putString("error", error != null ? error.name() : null);
        bundle.putString("arg", arg);
        send(context, "onConnectionError", bundle);
    }

    public static void broadcastConnected(Context context) {
        send(context, "onConnected", null);
    }

    public static void broadcastUserName(Context context, String userName) {
        Bundle bundle = new Bundle();
        bundle.putString("userName", userName);
        send(context, "onUserName", bundle);
    }

    public static void broadcastSessionStopped(Context context) {
        send(context, "onSessionStopped", null);
    }

    public static void broadcastSessionStarted(Context context) {
        send(context, "onSessionStarted", null);
    }

    public static void broadcastSessionReset(Context context) {
        send(context, "onSessionReset", null);
    }

    public static void broadcastSocketStopped(Context context) {
        send(context, "onSocketStopped", null);
    }

    public static void broadcastMessageDeleted(Context context, ConversationEvent message) {
        send(context, "onMessageDeleted", event(message));
    }

    public static void broadcastMessageSent(Context context, ConversationEvent message) {
        send(context, "onMessageSent", event(message));
    }

    public static void broadcastPushEnabled(Context context, boolean enabled) {
        send(context, "onPushEnabled", flag("enabled", enabled));
    }

    /**
     * The boolean goes under "flag" and the sharing type's name under "type".
     */
    public static void broadcastSharingState(Context context, SharingType type, boolean flag) {
        Bundle bundle = flag("flag", flag);
        bundle.putString("type", type != null ? type.name() : null);
        send(context, "onSharingState", bundle);
    }

    public static void broadcastSharingStarted(Context context, SharingType type) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type != null ? type.name() : null);
        send(context, "onSharingStarted", bundle);
    }

    public static void broadcastStateRefreshed(Context context) {
        send(context, "onStateRefreshed", null);
    }

    public static void broadcastConversationsCleared(Context context) {
        send(context, "onConversationsCleared", null);
    }

    /**
     * The rating is an int extra, so receivers must read it as an int. The engagementId may be
     * null.
     */
    public static void broadcastRating(Context context, String engagementId, int rating) {
        Bundle bundle = new Bundle();
        bundle.putString("engagementId", engagementId);
        bundle.putInt("rating", rating);
        send(context, "onRating", bundle);
    }

    public static void broadcastLoggedOut(Context context) {
        send(context, "onLoggedOut", null);
    }

    public static void broadcastTtrNormal(Context context) {
        send(context, "onTtrNormal", null);
    }

    public static void broadcastTtrUrgent(Context context) {
        send(context, "onTtrUrgent", null);
    }

    public static void broadcastConversationFragmentClosed(Context context) {
        send(context, "onConversationFragmentClosed", null);
    }

    /**
     * Sent under the action onAgentDetailsChanged, which matches the callback name rather than
     * this method's name. Only the five user fields are copied, and a null agent still broadcasts
     * an empty bundle.
     */
    public static void broadcastAgentDetails(Context context, AgentDetails agent) {
        Bundle bundle = new Bundle();
        if (agent != null) {
            bundle.putString("userEmail", agent.userEmail);
            bundle.putString("userPhone", agent.userPhone);
            bundle.putString("userCompany", agent.userCompany);
            bundle.putString("userAvatar", agent.userAvatar);
            bundle.putString("userLocale", agent.userLocale);
        }
        send(context, "onAgentDetailsChanged", bundle);
    }
}
