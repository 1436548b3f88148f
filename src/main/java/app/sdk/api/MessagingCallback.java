/*
 * Listener the host app implements to follow the messaging SDK: connection progress and errors,
 * session and socket lifecycle, conversation start and close, message events, sharing, ratings and
 * agent details. Every method is an empty default, so an implementation overrides only the events
 * it cares about, and adding a new event leaves existing implementations compiling.
 */
package app.sdk.api;

import app.conversation.data.types.CloseReason;
import app.core.messaging.data.AgentDetails;
import app.messaging.ConnectionError;
import app.messaging.ConnectionStep;
import app.sdk.api.model.ConversationInfo;
import app.sdk.messaging.conversation.ConversationEvent;
import app.sharing.SharingType;

/**
 * What the app hears of the messaging SDK. Every method does nothing unless the app overrides it.
 */
public interface MessagingCallback {

    /** A callback that hears nothing. */
    class Default implements MessagingCallback {
    }

    default void onTypingIndicator(boolean enabled) {
    }

    @Deprecated
    default void onConsumerId(String consumerId) {
    }

    default void onReadReceipts(boolean enabled) {
    }

    default void onConversationStarted(ConversationInfo info) {
    }

    /**
     * Deprecated form that carries no data; the ConversationInfo overload also gives the
     * conversation id and close reason.
     */
    @Deprecated
    default void onConversationStarted() {
    }

    @Deprecated
    default void onConversationClosed() {
    }

    default void onConversationClosed(ConversationInfo info) {
    }

    /**
     * Deprecated, yet it is the event MessagingBroadcast mirrors as onConnectionStep, with the
     * step's name and the reason.
     */
    @Deprecated
    default void onConnectionStep(ConnectionStep step, String reason) {
    }

    default void onConnected() {
    }

    default void onUserName(String userName) {
    }

    default void onSessionStopped() {
    }

    default void onSessionStarted() {
    }

    @Deprecated
    default void onCloseReason(CloseReason reason) {
    }

    default void onMessageDeleted(ConversationEvent message) {
    }

    /**
     * The arg is free-form detail that accompanies the error and may be null.
     */
    default void onConnectionError(ConnectionError reason, String arg) {
    }

    default void onPushEnabled(boolean enabled) {
    }

    default void onSocketStopped() {
    }

    default void onSharingState(SharingType type, boolean flag) {
    }

    default void onSessionReset() {
    }

    default void onSharingStarted(SharingType type) {
    }

    default void onMessageSent(ConversationEvent message) {
    }

    default void onStateRefreshed() {
    }

    default void onConversationsCleared() {
    }

    /**
     * MessagingBroadcast forwards the same engagementId and rating pair, with the rating as an int
     * extra.
     */
    default void onRating(String engagementId, int rating) {
    }

    default void onLoggedOut() {
    }

    default void onTtrNormal() {
    }

    default void onTtrUrgent() {
    }

    default void onConversationFragmentClosed() {
    }

    /** The typing agent's details; null when unknown. */
    default void onAgentDetailsChanged(AgentDetails agent) {
    }
}
