package app.messaging;

import com.evdedex.infra.h_2;

import app.sdk.api.MessagingBroadcast;
import app.sdk.api.MessagingCallback;
import app.sdk.api.data.state.CloseReason;
import app.sdk.api.model.ConversationInfo;
import app.sharing.SharingType;
import app.sdk.messaging.conversation.ConversationEvent;

// Forwards each callback to the wrapped callback and broadcasts it, on the SDK's threads.
public class ThreadSafeMessaging implements MessagingCallback
{
    /**
     * Each private handler below calls this before broadcasting, so the wrapped callback always
     * hears an event first.
     */
    private MessagingCallback facade;

    ThreadSafeMessaging()
    {
        // Starts as MessagingCallback.Default, so forwarding has a non-null target from
        // construction.
        facade = new MessagingCallback.Default();
    }

    @Override
    public void onTypingIndicator(boolean enabled)
    {
        // Most events hand their work to h_2.instance.z. Connection steps, connection errors and
        // the info-carrying close go through h_2.instance.k().post instead.
        h_2.instance.z(() -> setTypingIndicator(enabled));
    }

    private void setTypingIndicator(boolean enabled)
    {
        this.facade.onTypingIndicator(enabled);
        MessagingBroadcast.broadcastTypingIndicator(h_2.instance.h(), enabled);
    }

    /**
     * Deprecated callbacks here forward straight to the facade on the calling thread and send no
     * broadcast.
     */
    @Override
    @Deprecated
    public void onConsumerId(String consumerId)
    {this.facade.onConsumerId(consumerId);}

    @Override
    public void onReadReceipts(boolean enabled)
    {
        h_2.instance.z(() -> setReadReceipts(enabled));
    }

    private void setReadReceipts(boolean enabled)
    {
        this.facade.onReadReceipts(enabled);
        MessagingBroadcast.broadcastReadReceipts(h_2.instance.h(), enabled);
    }

    @Override
    public void onConversationStarted(ConversationInfo info)
    {
        h_2.instance.z(() -> startConversation(info));
    }

    private void startConversation(ConversationInfo info)
    {
        // The deprecated no-argument start and the close reason are delivered before the info
        // variant, so listeners on either API hear the start.
        this.facade.onConversationStarted();
        this.facade.onCloseReason(info.getCloseReason());
        this.facade.onConversationStarted(info);
        MessagingBroadcast.broadcastConversationStarted(h_2.instance.h(), info);
    }

    @Override
    @Deprecated
    public void onConversationClosed()
    {
        // Unlike the info overload, this runs synchronously and broadcasts nothing.
        this.facade.onConversationClosed();
    }

    @Override
    @Deprecated
    public void onConnectionStep(ConnectionStep step, String reason)
    {
        h_2.instance.k().post(()-> reportStep(step, reason));
    }

    private void reportStep(ConnectionStep step, String reason)
    {
        this.facade.onConnectionStep(step, reason);
        MessagingBroadcast.broadcastConnectionStep(h_2.instance.h(), step, reason);
    }

    @Override
    public void onConnected()
    {
        h_2.instance.z(() -> connect());
    }

    private void connect()
    {
        this.facade.onConnected();
        MessagingBroadcast.broadcastConnected(h_2.instance.h());
    }

    @Override
    public void onUserName(String userName)
    {
        h_2.instance.z(() -> setUserName(userName));
    }

    private void setUserName(String userName)
    {
        this.facade.onUserName(userName);
        MessagingBroadcast.broadcastUserName(h_2.instance.h(), userName);
    }

    @Override
    public void onSessionStopped()
    {
        h_2.instance.z(() -> stopSession());
    }

    private void stopSession()
    {
        this.facade.onSessionStopped();
        MessagingBroadcast.broadcastSessionStopped(h_2.instance.h());
    }

    @Override
    public void onSessionStarted()
    {
        h_2.instance.z(() -> startSession());
    }

    private void startSession()
    {
        this.facade.onSessionStarted();
        MessagingBroadcast.broadcastSessionStarted(h_2.instance.h());
    }

    @Override
    @Deprecated
    public void onCloseReason(CloseReason reason)
    {
        this.facade.onCloseReason(reason);
    }

    @Override
    public void onMessageDeleted(ConversationEvent message)
    {
        h_2.instance.z(() -> deleteMessage(message));
    }

    private void deleteMessage(ConversationEvent message)
    {
        this.facade.onMessageDeleted(message);
        MessagingBroadcast.broadcastMessageDeleted(h_2.instance.h(), message);
    }

    @Override
    public void onConnectionError(ConnectionError reason, String arg)
    {
        h_2.instance.k().post(()-> reportError(reason, arg));
    }

    private void reportError(ConnectionError reason, String arg)
    {
        this.facade.onConnectionError(reason, arg);
        MessagingBroadcast.broadcastConnectionError(h_2.instance.h(), reason, arg);
    }

    @Override
    public void onPushEnabled(boolean enabled)
    {
        h_2.instance.z(() -> setPushEnabled(enabled));
    }

    private void setPushEnabled(boolean enabled)
    {
        this.facade.onPushEnabled(enabled);
        MessagingBroadcast.broadcastPushEnabled(h_2.instance.h(), enabled);
    }

    @Override
    public void onConversationClosed(ConversationInfo info)
    {
        h_2.instance.k().post(()-> closeConversation(info));
    }

    private void closeConversation(ConversationInfo info)
    {
        // Both close callbacks fire, the deprecated no-argument one first, before the broadcast.
        this.facade.onConversationClosed();
        this.facade.onConversationClosed(info);
        MessagingBroadcast.broadcastConversationClosed(h_2.instance.h(), info);
    }

    @Override
    public void onSocketStopped()
    {
        h_2.instance.z(() -> stopSocket());
    }

    private void stopSocket()
    {
        this.facade.onSocketStopped();
        MessagingBroadcast.broadcastSocketStopped(h_2.instance.h());
    }

    @Override
    @Deprecated
    public void onConversationStarted()
    {
        // Direct pass-through. startConversation also calls this before the info variant.
        facade.onConversationStarted();
    }

    @Override
    public void onSharingState(SharingType type, boolean flag)
    {
        h_2.instance.z(() -> setRecordingState(type, flag));
    }

    /**
     * Handles every SharingType, not only voice recording as the name suggests.
     */
    private void setRecordingState(SharingType type, boolean flag)
    {
        this.facade.onSharingState(type, flag);
        MessagingBroadcast.broadcastSharingState(h_2.instance.h(), type, flag);
    }

    @Override
    public void onSessionReset()
    {
        h_2.instance.z(() -> resetSession());
    }

    private void resetSession()
    {
        this.facade.onSessionReset();
        MessagingBroadcast.broadcastSessionReset(h_2.instance.h());
    }

    @Override
    public void onSharingStarted(SharingType type)
    {
        h_2.instance.z(() -> startRecording(type));
    }

    private void startRecording(SharingType type)
    {
        this.facade.onSharingStarted(type);
        MessagingBroadcast.broadcastSharingStarted(h_2.instance.h(), type);
    }

    @Override
    public void onMessageSent(ConversationEvent message)
    {
        h_2.instance.z(() -> sendMessage(message));
    }

    private void sendMessage(ConversationEvent message)
    {
        this.facade.onMessageSent(message);
        MessagingBroadcast.broadcastMessageSent(h_2.instance.h(), message);
    }

    @Override
    public void onStateRefreshed()
    {
        h_2.instance.z(() -> refreshState());
    }

    private void refreshState()
    {
        this.facade.onStateRefreshed();
        MessagingBroadcast.broadcastStateRefreshed(h_2.instance.h());
    }

    @Override
    public void onConversationsCleared()
    {
        h_2.instance.z(() -> clearConversations());
    }

    private void clearConversations()
    {
        this.facade.onConversationsCleared();
        MessagingBroadcast.broadcastConversationsCleared(h_2.instance.h());
    }

    @Override
    public void onRating(String engagementId, int rating)
    {
        h_2.instance.z(() -> setRating(engagementId, rating));
    }

    private void setRating(String engagementId, int rating)
    {
        // The engagement ID also goes out through the deprecated onConsumerId, ahead of onRating.
        this.facade.onConsumerId(engagementId);
        this.facade.onRating(engagementId, rating);
        MessagingBroadcast.broadcastRating(h_2.instance.h(), engagementId, rating);
    }

    @Override
    public void onLoggedOut()
    {
        h_2.instance.z(() -> logout());
    }

    private void logout()
    {
        this.facade.onLoggedOut();
        MessagingBroadcast.broadcastLoggedOut(h_2.instance.h());
    }
}
