/*
 * Relays SDK events both to a replaceable MessagingCallback facade and to app-wide broadcasts
 * through MessagingBroadcast. Each public callback hands a private helper, or an inline lambda, to
 * SdkComponents' main-thread runner or main handler. That helper calls the facade first and then
 * broadcasts. The deprecated onConsumerId, onConversationClosed(), onCloseReason and
 * onConversationStarted() skip both the thread hop and the broadcast, calling the facade on the
 * caller's thread.
 */
package app.messaging;

import com.evdedex.infra.SdkComponents;

import app.sdk.api.MessagingBroadcast;
import app.sdk.api.MessagingCallback;
import app.conversation.data.types.CloseReason;
import app.core.messaging.data.AgentDetails;
import app.sdk.api.model.ConversationInfo;
import app.sharing.SharingType;
import app.sdk.messaging.conversation.ConversationEvent;

// Forwards each callback to the wrapped callback and broadcasts it, on the SDK's threads.
public class ThreadSafeMessaging implements MessagingCallback
{
    private MessagingCallback facade;

    /**
     * Package-private. It starts with MessagingCallback.Default, so events arriving before
     * setFacade still have a target.
     */
    ThreadSafeMessaging()
    {
        facade = new MessagingCallback.Default();
    }

    /**
     * Events already posted but not yet run go to the new facade, because each helper reads the
     * field only when it runs.
     */
    public void setFacade(MessagingCallback facade)
    {this.facade = facade;}

    @Override
    public void onTypingIndicator(boolean enabled)
    {
        // Most events hand their work to SdkComponents.instance.runOnMainThread. Connection steps, connection errors and
        // the info-carrying close go through SdkComponents.instance.getMainHandler().post instead.
        SdkComponents.instance.runOnMainThread(() -> setTypingIndicator(enabled));
    }

    private void setTypingIndicator(boolean enabled)
    {
        this.facade.onTypingIndicator(enabled);
        // Each broadcast takes the application context from SdkComponents.instance when it runs;
        // no context is stored here.
        MessagingBroadcast.broadcastTypingIndicator(SdkComponents.instance.getApplicationContext(), enabled);
    }

    @Override
    @Deprecated
    public void onConsumerId(String consumerId)
    {this.facade.onConsumerId(consumerId);}

    @Override
    public void onReadReceipts(boolean enabled)
    {
        SdkComponents.instance.runOnMainThread(() -> setReadReceipts(enabled));
    }

    private void setReadReceipts(boolean enabled)
    {
        this.facade.onReadReceipts(enabled);
        MessagingBroadcast.broadcastReadReceipts(SdkComponents.instance.getApplicationContext(), enabled);
    }

    @Override
    public void onConversationStarted(ConversationInfo info)
    {
        SdkComponents.instance.runOnMainThread(() -> startConversation(info));
    }

    private void startConversation(ConversationInfo info)
    {
        // The deprecated no-argument start is delivered before the info variant, so listeners on
        // either API hear the start.
        this.facade.onConversationStarted();
        this.facade.onConversationStarted(info);
        MessagingBroadcast.broadcastConversationStarted(SdkComponents.instance.getApplicationContext(), info);
    }

    @Override
    @Deprecated
    public void onConversationClosed()
    {
        this.facade.onConversationClosed();
    }

    @Override
    @Deprecated
    public void onConnectionStep(ConnectionStep step, String reason)
    {
        SdkComponents.instance.getMainHandler().post(()-> reportStep(step, reason));
    }

    private void reportStep(ConnectionStep step, String reason)
    {
        this.facade.onConnectionStep(step, reason);
        MessagingBroadcast.broadcastConnectionStep(SdkComponents.instance.getApplicationContext(), step, reason);
    }

    @Override
    public void onConnected()
    {
        SdkComponents.instance.runOnMainThread(() -> connect());
    }

    private void connect()
    {
        this.facade.onConnected();
        MessagingBroadcast.broadcastConnected(SdkComponents.instance.getApplicationContext());
    }

    @Override
    public void onUserName(String userName)
    {
        SdkComponents.instance.runOnMainThread(() -> setUserName(userName));
    }

    private void setUserName(String userName)
    {
        this.facade.onUserName(userName);
        MessagingBroadcast.broadcastUserName(SdkComponents.instance.getApplicationContext(), userName);
    }

    @Override
    public void onSessionStopped()
    {
        SdkComponents.instance.runOnMainThread(() -> stopSession());
    }

    private void stopSession()
    {
        this.facade.onSessionStopped();
        MessagingBroadcast.broadcastSessionStopped(SdkComponents.instance.getApplicationContext());
    }

    @Override
    public void onSessionStarted()
    {
        SdkComponents.instance.runOnMainThread(() -> startSession());
    }

    private void startSession()
    {
        this.facade.onSessionStarted();
        MessagingBroadcast.broadcastSessionStarted(SdkComponents.instance.getApplicationContext());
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
        SdkComponents.instance.runOnMainThread(() -> deleteMessage(message));
    }

    private void deleteMessage(ConversationEvent message)
    {
        this.facade.onMessageDeleted(message);
        MessagingBroadcast.broadcastMessageDeleted(SdkComponents.instance.getApplicationContext(), message);
    }

    @Override
    public void onConnectionError(ConnectionError reason, String arg)
    {
        SdkComponents.instance.getMainHandler().post(()-> reportError(reason, arg));
    }

    private void reportError(ConnectionError reason, String arg)
    {
        this.facade.onConnectionError(reason, arg);
        MessagingBroadcast.broadcastConnectionError(SdkComponents.instance.getApplicationContext(), reason, arg);
    }

    @Override
    public void onPushEnabled(boolean enabled)
    {
        SdkComponents.instance.runOnMainThread(() -> setPushEnabled(enabled));
    }

    private void setPushEnabled(boolean enabled)
    {
        this.facade.onPushEnabled(enabled);
        MessagingBroadcast.broadcastPushEnabled(SdkComponents.instance.getApplicationContext(), enabled);
    }

    @Override
    public void onConversationClosed(ConversationInfo info)
    {
        SdkComponents.instance.getMainHandler().post(()-> closeConversation(info));
    }

    /**
     * Calls the facade three times, in order: the deprecated no-argument close, the reason taken
     * from info, then the info variant. That way listeners on any of these APIs learn of the
     * close. info must be non-null, since getCloseReason is called on it.
     */
    private void closeConversation(ConversationInfo info)
    {
        this.facade.onConversationClosed();
        this.facade.onCloseReason(info.getCloseReason());
        this.facade.onConversationClosed(info);
        MessagingBroadcast.broadcastConversationClosed(SdkComponents.instance.getApplicationContext(), info);
    }

    @Override
    public void onSocketStopped()
    {
        SdkComponents.instance.runOnMainThread(() -> stopSocket());
    }

    private void stopSocket()
    {
        this.facade.onSocketStopped();
        MessagingBroadcast.broadcastSocketStopped(SdkComponents.instance.getApplicationContext());
    }

    @Override
    @Deprecated
    public void onConversationStarted()
    {
        facade.onConversationStarted();
    }

    @Override
    public void onSharingState(SharingType type, boolean flag)
    {
        SdkComponents.instance.runOnMainThread(() -> setRecordingState(type, flag));
    }

    /**
     * Passes the sharing type and flag through unchanged, for example PHOTO_SHARING with true.
     */
    private void setRecordingState(SharingType type, boolean flag)
    {
        this.facade.onSharingState(type, flag);
        MessagingBroadcast.broadcastSharingState(SdkComponents.instance.getApplicationContext(), type, flag);
    }

    @Override
    public void onSessionReset()
    {
        SdkComponents.instance.runOnMainThread(() -> resetSession());
    }

    private void resetSession()
    {
        this.facade.onSessionReset();
        MessagingBroadcast.broadcastSessionReset(SdkComponents.instance.getApplicationContext());
    }

    @Override
    public void onSharingStarted(SharingType type)
    {
        SdkComponents.instance.runOnMainThread(() -> startRecording(type));
    }

    private void startRecording(SharingType type)
    {
        this.facade.onSharingStarted(type);
        MessagingBroadcast.broadcastSharingStarted(SdkComponents.instance.getApplicationContext(), type);
    }

    @Override
    public void onMessageSent(ConversationEvent message)
    {
        SdkComponents.instance.runOnMainThread(() -> sendMessage(message));
    }

    /**
     * Reports a message that has already been sent; it sends nothing itself.
     */
    private void sendMessage(ConversationEvent message)
    {
        this.facade.onMessageSent(message);
        MessagingBroadcast.broadcastMessageSent(SdkComponents.instance.getApplicationContext(), message);
    }

    @Override
    public void onStateRefreshed()
    {
        SdkComponents.instance.runOnMainThread(() -> refreshState());
    }

    private void refreshState()
    {
        this.facade.onStateRefreshed();
        MessagingBroadcast.broadcastStateRefreshed(SdkComponents.instance.getApplicationContext());
    }

    @Override
    public void onConversationsCleared()
    {
        SdkComponents.instance.runOnMainThread(() -> clearConversations());
    }

    private void clearConversations()
    {
        this.facade.onConversationsCleared();
        MessagingBroadcast.broadcastConversationsCleared(SdkComponents.instance.getApplicationContext());
    }

    @Override
    public void onRating(String engagementId, int rating)
    {
        SdkComponents.instance.runOnMainThread(() -> setRating(engagementId, rating));
    }

    /**
     * The facade also receives engagementId through the deprecated onConsumerId before onRating.
     * The broadcast carries only engagementId and rating.
     */
    private void setRating(String engagementId, int rating)
    {
        this.facade.onConsumerId(engagementId);
        this.facade.onRating(engagementId, rating);
        MessagingBroadcast.broadcastRating(SdkComponents.instance.getApplicationContext(), engagementId, rating);
    }

    @Override
    public void onLoggedOut()
    {
        SdkComponents.instance.runOnMainThread(() -> logout());
    }

    private void logout()
    {
        this.facade.onLoggedOut();
        MessagingBroadcast.broadcastLoggedOut(SdkComponents.instance.getApplicationContext());
    }
    @Override
    public void onTtrNormal()
    {
        // Written as an inline lambda rather than a private helper, with the same order: facade,
        // then broadcast.
        SdkComponents.instance.runOnMainThread(() -> {
            this.facade.onTtrNormal();
            MessagingBroadcast.broadcastTtrNormal(SdkComponents.instance.getApplicationContext());
        });
    }

    @Override
    public void onTtrUrgent()
    {
        SdkComponents.instance.runOnMainThread(() -> {
            this.facade.onTtrUrgent();
            MessagingBroadcast.broadcastTtrUrgent(SdkComponents.instance.getApplicationContext());
        });
    }

    @Override
    public void onConversationFragmentClosed()
    {
        // Same pattern as the TTR callbacks: facade first, then the broadcast, both on the
        // main-thread runner.
        SdkComponents.instance.runOnMainThread(() -> {
            this.facade.onConversationFragmentClosed();
            MessagingBroadcast.broadcastConversationFragmentClosed(SdkComponents.instance.getApplicationContext());
        });
    }

    /**
     * Posts the typing agent's details (null when unknown).
     */
    public void postMessage(AgentDetails agent)
    {
        // Not an override of MessagingCallback. The agent, null included, goes unchanged to both
        // onAgentDetailsChanged and the broadcast.
        SdkComponents.instance.runOnMainThread(() -> {
            this.facade.onAgentDetailsChanged(agent);
            MessagingBroadcast.broadcastAgentDetails(SdkComponents.instance.getApplicationContext(), agent);
        });
    }
}
