/*
 * Drives each brand's connection and keeps its state. connectBrand runs a fixed chain of SdkTasks,
 * starting each task through SdkTasks after the previous one reports success, and ends with
 * InitAmsSessionCommand, which marks the brand's Connection connected and broadcasts that the
 * socket is ready. A Subscription per brand listens to the SocketManager for the brand's URL: it
 * answers the task waiting for the socket to open, and once the brand is connected it turns a
 * closed socket into a disconnect. Connection also hands the first conversations notification of
 * SubscribeConversationsTask's subscription to FetchConversationsTask. All per-brand state lives
 * in concurrent maps keyed by brand id.
 */
package app.sdk.messaging.connection;

import android.os.Bundle;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.network.socket.SocketState;
import com.evdedex.infra.network.socket.SocketStateListener;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.model.types.AuthFailureReason;
import com.evdedex.infra.utils.SdkTasks;
import com.evdedex.infra.utils.SdkVersion;
import com.evdedex.infra.utils.LocalBroadcast;

import app.conversation.ConversationData;
import app.conversation.command.InitAmsSessionCommand;
import app.conversation.fetch.CloseConnectionTask;
import app.conversation.fetch.CollectConfigurationDataTask;
import app.conversation.fetch.ConfigurationFetcherTask;
import app.conversation.fetch.CsdsTask;
import app.conversation.fetch.DataBaseTask;
import app.conversation.fetch.RemoveOlderImagesTask;
import app.conversation.fetch.IdpTask;
import app.conversation.fetch.LptagTask;
import app.conversation.fetch.OpenSocketTask;
import app.conversation.fetch.SdkTask;
import app.conversation.fetch.SiteSettingsFetcherTask;
import app.conversation.fetch.TaskListener;
import app.conversation.fetch.UnAuthGetEngagementTask;
import app.messaging.ConnectionError;
import app.messaging.ConnectionStep;
import app.messaging.MessagingController;
import app.messaging.accounts.AccountsController;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the brands' connections (the connection tasks, the socket, the session) and keeps each
 * brand's connection state and its conversation subscriptions.
 */
public class SubscriptionStore {

    /** A brand's connection state. */
    public static class Connection {
        /**
         * Set when the Connection is created. Because getConnection creates a Connection on demand
         * and unsubscribeBrand removes it, the timestamp restarts after a brand is unsubscribed.
         */
        private final long initTimestamp = System.currentTimeMillis();
        /**
         * Becomes true only after InitAmsSessionCommand succeeds. Subscription clears it when the
         * socket closes or reports an error.
         */
        private volatile boolean connected;
        /**
         * Cleared, together with agentDetailsUpdated, by disconnectBrand, so a new session starts
         * with both flags false.
         */
        private volatile boolean conversationsUpdated;
        private volatile boolean agentDetailsUpdated;

        public boolean isConnected() {
            return connected;
        }

        public void setConnected(boolean connected) {
            this.connected = connected;
        }

        public boolean areConversationsUpdated() {
            return conversationsUpdated;
        }

        public void setConversationsUpdated(boolean updated) {
            conversationsUpdated = updated;
        }

        public boolean isAgentDetailsUpdated() {
            return agentDetailsUpdated;
        }

        public void setAgentDetailsUpdated(boolean updated) {
            agentDetailsUpdated = updated;
        }

        /**
         * These three fields are guarded by the Connection's monitor, and the receiver is always
         * called outside that monitor.
         */
        private boolean expectingConversations;
        private List<ConversationData> firstConversations;
        private ResponseCallback<List<ConversationData>, Exception> firstConversationsReceiver;

        /** The session subscribes to the conversations: the next conversations notification is its own. */
        public synchronized void expectConversations() {
            expectingConversations = true;
            // Dropping any stored list and waiting receiver keeps a previous session's
            // conversations from reaching the new fetch.
            firstConversations = null;
            firstConversationsReceiver = null;
        }

        /** Gives the session the conversations of its subscription's first notification; false when none waits. */
        public boolean offerConversations(List<ConversationData> conversations) {
            ResponseCallback<List<ConversationData>, Exception> receiver;
            synchronized (this) {
                // Not armed: nothing is taken, and false tells the caller so.
                if (!expectingConversations) {
                    return false;
                }
                // Disarmed at once, so only the first notification after expectConversations is
                // taken.
                expectingConversations = false;
                receiver = firstConversationsReceiver;
                firstConversationsReceiver = null;
                if (receiver == null) {
                    // No receiver is waiting yet, so the list is stored for onFirstConversations.
                    firstConversations = conversations;
                }
            }
            if (receiver != null) {
                // Called outside the lock, so the receiver's work, such as starting the history
                // fetch, never runs while the lock is held.
                receiver.onSuccess(conversations);
            }
            return true;
        }

        /** The receiver hears the first notification's conversations, at once when they already came. */
        public void onFirstConversations(ResponseCallback<List<ConversationData>, Exception> receiver) {
            List<ConversationData> ready;
            synchronized (this) {
                // Taking the stored list also clears it, so the list is delivered only once.
                ready = firstConversations;
                firstConversations = null;
                if (ready == null) {
                    // A second call before the notification arrives replaces this receiver; only
                    // the last receiver hears the list.
                    firstConversationsReceiver = receiver;
                }
            }
            if (ready != null) {
                receiver.onSuccess(ready);
            }
        }
    }

    /**
     * Who hears how a brand's socket connection goes: the listener set while the socket opens
     * hears it open or fail; afterwards the end of the socket ends the brand's session.
     */
    public class Subscription implements SocketStateListener {
        private final String brandId;
        /**
         * The task waiting for the socket to open. It is cleared as soon as it is answered, so it
         * hears a single outcome.
         */
        private volatile TaskListener listener;

        Subscription(String brandId) {
            this.brandId = brandId;
        }

        /**
         * Each call registers this Subscription with the SocketManager for the brand's current
         * URL. With no URL yet, the listener is stored but no socket state reaches it.
         */
        public void setListener(TaskListener listener) {
            this.listener = listener;
            String url = controller.brandManager.getConnectionUrl(brandId);
            if (url != null) {
                SocketManager.getInstance().addStateListener(url, this);
            }
        }

        public TaskListener getListener() {
            return listener;
        }

        @Override
        public void onStateChanged(SocketState state) {
            // Read once, so the checks and the call see the same listener even if setListener runs
            // in the meantime.
            TaskListener waiting = listener;
            // An OPEN state with no one waiting changes nothing.
            if (state == SocketState.OPEN && waiting != null) {
                listener = null;
                waiting.onSuccess();
            } else if (state == SocketState.CLOSED || state == SocketState.ERROR) {
                listener = null;
                if (waiting != null) {
                    // A socket that closes or errors while opening fails the waiting task at
                    // OPEN_SOCKET with a SOCKET error, which runTask may retry.
                    waiting.onFailure(ConnectionStep.OPEN_SOCKET, ConnectionError.SOCKET, new Exception("Socket " + state));
                } else if (getConnection(brandId).isConnected()) {
                    getConnection(brandId).setConnected(false);
                    broadcastSocketReady(false);
                    controller.uiEventNotifier.onSocketStopped();
                }
            }
        }
    }

    private static final String TAG = "SubscriptionStore";
    /** How many more times a task that asks for it (opening the socket) is run after it failed. */
    private static final int RETRIES = 2;

    private final MessagingController controller;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    /**
     * Subscription ids by key, where the brand is the key for the conversations subscription.
     * ConcurrentHashMap rejects null, so a null key or id throws NullPointerException.
     */
    private final Map<String, String> subscriptionIds = new ConcurrentHashMap<>();
    /**
     * Whether each key's subscription is active; a missing key reads as false.
     */
    private final Map<String, Boolean> subscribed = new ConcurrentHashMap<>();
    /**
     * Conversation versions per brand; the getters return 0 for a brand with no entry.
     */
    private final Map<String, Long> latestVersions = new ConcurrentHashMap<>();
    private final Map<String, Long> savedVersions = new ConcurrentHashMap<>();
    /**
     * Brands whose connection is held by a host foreground service; pauseBrand leaves these brands
     * connected.
     */
    private final Set<String> serviceBrands = ConcurrentHashMap.newKeySet();

    public SubscriptionStore(MessagingController controller) {
        this.controller = controller;
    }

    /**
     * Starts what the store runs once the SDK is initialized. A new store has no brands yet: each
     * brand's socket is watched from its first connection on (Subscription.setListener).
     */
    public void startUp() {
        Logger.INSTANCE.debug(TAG, "Subscription store started");
    }

    /** Makes the brand known to the store, with a fresh connection state. */
    public void initBrand(String brandId) {
        // computeIfAbsent keeps existing state, so calling this again does not reset a connected
        // brand or replace its Subscription.
        connections.computeIfAbsent(brandId, id -> new Connection());
        subscriptions.computeIfAbsent(brandId, Subscription::new);
    }

    public boolean hasBrand(String brandId) {
        return connections.containsKey(brandId);
    }

    /**
     * Connects the brand: runs the connection tasks in order (database, older files' clean-up, CSDS,
     * LPTag, engagement, IDP, configuration, site settings, open socket, configuration data), then
     * the session via
     * InitAmsSessionCommand. A failure is told to the app with its step and error.
     */
    public void connectBrand(String brandId, boolean sync) {
        // Makes sure the brand's Connection and Subscription exist before any task or callback
        // looks them up.
        initBrand(brandId);
        AccountsController accounts = controller.brandManager;
        // A new list of task objects is built for each call, and a retry re-executes the same task
        // object with a new listener. OpenSocketTask receives this store.
        List<SdkTask> tasks = Arrays.asList(
                new DataBaseTask(controller.userRepository, controller.conversationStore, controller.dialogStore),
                new RemoveOlderImagesTask(brandId),
                new CsdsTask(SdkComponents.instance.getApplicationContext(), accounts, brandId),
                new LptagTask(accounts),
                new UnAuthGetEngagementTask(accounts),
                new IdpTask(accounts, controller.userRepository, SdkVersion.SDK_VERSION),
                new ConfigurationFetcherTask(accounts),
                new SiteSettingsFetcherTask(accounts),
                new OpenSocketTask(accounts, this),
                new CollectConfigurationDataTask());
        Logger.INSTANCE.debug(TAG, "Connecting brand " + brandId);
        // The chain is handed to SdkTasks, starting at the first task with attempt 0.
        SdkTasks.execute(() -> runTask(brandId, tasks, 0, 0));
    }

    private void runTask(String brandId, List<SdkTask> tasks, int index, int attempt) {
        // All tasks succeeded, so the session command runs as the last step. Any failure of that
        // command is reported as OPEN_SOCKET with a SOCKET error, whatever actually went wrong.
        if (index == tasks.size()) {
            new InitAmsSessionCommand(controller, brandId, new ResponseCallback<Object, Throwable>() {
                @Override
                public void onSuccess(Object result) {
                    Logger.INSTANCE.info(TAG, "Brand " + brandId + " connected");
                    // The flag is set before the broadcast and the UI callback, so isConnected
                    // already reports true when they arrive, as long as the socket is open.
                    getConnection(brandId).setConnected(true);
                    broadcastSocketReady(true);
                    controller.uiEventNotifier.onConnected();
                }

                @Override
                public void onError(Throwable error) {
                    failed(brandId, ConnectionStep.OPEN_SOCKET, ConnectionError.SOCKET, error);
                }
            }).execute();
            return;
        }
        SdkTask task = tasks.get(index);
        // A task reports once; a later call of its listener is ignored.
        AtomicBoolean reported = new AtomicBoolean();
        task.setBrandId(brandId);
        task.setListener(new TaskListener() {
            @Override
            public void onStateChanged(boolean connected) {
                Logger.INSTANCE.debug(TAG, task.getTaskName() + ": connected = " + connected);
            }

            @Override
            public void onSuccess() {
                // Each runTask call creates its own flag, so a retry's listener is not blocked by
                // a report from the earlier attempt.
                if (reported.compareAndSet(false, true)) {
                    // The next task starts with attempt reset to 0, so retries are counted per
                    // task, not across the whole chain.
                    SdkTasks.execute(() -> runTask(brandId, tasks, index + 1, 0));
                }
            }

            @Override
            public void onFailure(ConnectionStep step, ConnectionError error, Exception e) {
                if (!reported.compareAndSet(false, true)) {
                    return;
                }
                // For example, OpenSocketTask fails at attempts 0 and 1 and is rerun each time;
                // when it fails at attempt 2, the failure goes to failed. A task whose shouldRetry
                // returns false is reported on its first failure.
                if (task.shouldRetry() && attempt < RETRIES) {
                    Logger.INSTANCE.warn(TAG, task.getTaskName() + " failed, retrying", e);
                    SdkTasks.execute(() -> runTask(brandId, tasks, index, attempt + 1));
                } else {
                    failed(brandId, step, error, e);
                }
            }

            @Override
            public void onFailureDetailed(ConnectionStep step, ConnectionError error, AuthFailureReason reason, Exception e) {
                // The auth failure reason is dropped; a detailed failure takes the same path as a
                // plain one.
                onFailure(step, error, e);
            }
        });
        task.execute();
    }

    private void failed(String brandId, ConnectionStep step, ConnectionError error, Throwable e) {
        Logger.INSTANCE.warn(TAG, "Connecting brand " + brandId + " failed at " + step + ": " + error, e);
        // Only the exception's message reaches the app; the reason is null when there is no
        // exception or the exception has no message.
        String reason = e != null ? e.getMessage() : null;
        // The step is reported before the error, and both carry the same reason.
        controller.uiEventNotifier.onConnectionStep(step, reason);
        controller.uiEventNotifier.onConnectionError(error, reason);
    }

    /**
     * Tells listeners of "BROADCAST_KEY_SOCKET_READY_ACTION" whether the socket can be used: true
     * after the session starts, false when a connected brand's socket drops.
     */
    private void broadcastSocketReady(boolean ready) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("BROADCAST_KEY_SOCKET_READY_EXTRA", ready);
        LocalBroadcast.send("BROADCAST_KEY_SOCKET_READY_ACTION", bundle);
    }

    /** Closes the brand's socket (its subscriptions go with it). */
    private void closeSocket(String brandId) {
        // Notification subscriptions are cleared even when the brand has no URL and nothing else
        // gets closed.
        controller.getNotificationHelper().clearSubscriptions();
        if (controller.brandManager.getConnectionUrl(brandId) == null) {
            return;
        }
        // The outcome of the close is only logged; the store's state changes when Subscription
        // hears that the socket closed.
        CloseConnectionTask task = new CloseConnectionTask(controller.brandManager);
        task.setBrandId(brandId);
        task.setListener(new TaskListener() {
            @Override
            public void onStateChanged(boolean connected) {
            }

            @Override
            public void onSuccess() {
                Logger.INSTANCE.debug(TAG, "Socket of brand " + brandId + " closed");
            }

            @Override
            public void onFailure(ConnectionStep step, ConnectionError error, Exception e) {
                Logger.INSTANCE.warn(TAG, "Closing the socket of brand " + brandId + " failed", e);
            }

            @Override
            public void onFailureDetailed(ConnectionStep step, ConnectionError error, AuthFailureReason reason, Exception e) {
                onFailure(step, error, e);
            }
        });
        task.execute();
    }

    /** Closes the brand's socket and forgets its session. */
    public void disconnectBrand(String brandId) {
        // getConnection creates a Connection if none exists. The connected flag is left for
        // Subscription to clear when the socket reports CLOSED or ERROR.
        Connection connection = getConnection(brandId);
        connection.setConversationsUpdated(false);
        connection.setAgentDetailsUpdated(false);
        closeSocket(brandId);
    }

    /** The app went to the background: the socket is closed, unless the host's service keeps it. */
    public void pauseBrand(String brandId, long droppedTimestamp) {
        // A brand held by the service stays connected in the background; stopService calls this
        // method again when the service ends.
        if (serviceBrands.contains(brandId)) {
            Logger.INSTANCE.debug(TAG, "pauseBrand: the service keeps brand " + brandId + " connected");
            return;
        }
        closeSocket(brandId);
    }

    /** The app came to the foreground: the brand reconnects unless it is connected. */
    public void resumeBrand(String brandId) {
        // isConnected requires both the connected flag and an open socket, so a brand whose socket
        // dropped reconnects here.
        if (!isConnected(brandId)) {
            connectBrand(brandId, false);
        }
    }

    /** Stops the brand's subscriptions and connection for good. */
    public void unsubscribeBrand(String brandId) {
        // Disconnects first, while the Subscription and URL are still known. The listener is then
        // removed, so later socket changes no longer touch this brand.
        disconnectBrand(brandId);
        Subscription subscription = subscriptions.remove(brandId);
        String url = controller.brandManager.getConnectionUrl(brandId);
        if (subscription != null && url != null) {
            SocketManager.getInstance().removeStateListener(url, subscription);
        }
        // Removing the Connection means the next getConnection starts fresh, with a new init
        // timestamp.
        connections.remove(brandId);
        subscriptionIds.remove(brandId);
        subscribed.remove(brandId);
    }

    /** The host's foreground service started: the brand's connection is kept while it runs. */
    public void startService(String brandId) {
        serviceBrands.add(brandId);
    }

    /** The service stopped: the connection follows the app's foreground state again. */
    public void stopService(String brandId) {
        serviceBrands.remove(brandId);
        // A foreground app keeps the connection. In the background, the pause that was skipped
        // while the service ran happens now.
        if (!controller.isInForeground()) {
            pauseBrand(brandId, System.currentTimeMillis());
        }
    }

    /** True when the brand's socket is open. */
    public boolean isSocketOpen(String brandId) {
        String url = controller.brandManager.getConnectionUrl(brandId);
        return url != null && SocketManager.getInstance().getState(url) == SocketState.OPEN;
    }

    /** True when the brand's connection is complete: socket open and session initialized. */
    public boolean isConnected(String brandId) {
        Connection connection = connections.get(brandId);
        // Uses connections.get rather than getConnection, so asking about an unknown brand creates
        // no state and returns false.
        return connection != null && connection.isConnected() && isSocketOpen(brandId);
    }

    /** When the brand's connection state was created, in ms. */
    public long getInitTimestamp(String brandId) {
        // Creates the Connection if it is absent, so an unknown brand reports the current time.
        return getConnection(brandId).initTimestamp;
    }

    public Connection getConnection(String brandId) {
        return connections.computeIfAbsent(brandId, id -> new Connection());
    }

    public Subscription getSubscription(String brandId) {
        return subscriptions.computeIfAbsent(brandId, Subscription::new);
    }

    /** The newest conversations version the server told of, 0 when none. */
    public long getLatestVersion(String brandId) {
        Long version = latestVersions.get(brandId);
        // A missing entry gives 0 instead of unboxing a null.
        return version != null ? version : 0;
    }

    /** The conversations version the stored data is at, 0 when none. */
    public long getSavedVersion(String brandId) {
        Long version = savedVersions.get(brandId);
        return version != null ? version : 0;
    }

    public void storeSubscriptionId(String key, String subscriptionId) {
        subscriptionIds.put(key, subscriptionId);
    }

    public String getSubscriptionId(String key) {
        return subscriptionIds.get(key);
    }

    /** The key a subscription id was stored under (the brand, for the conversations subscription). */
    public String getKeyOfSubscription(String subscriptionId) {
        // A linear scan that returns the first match, or null when nothing matches. When two keys
        // share an id, which key is found depends on the map's iteration order.
        for (Map.Entry<String, String> entry : subscriptionIds.entrySet()) {
            if (entry.getValue().equals(subscriptionId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public void setSubscribed(String key, boolean isSubscribed) {
        subscribed.put(key, isSubscribed);
    }

    public boolean isSubscribed(String key) {
        // A missing key and a stored false both read as false.
        return Boolean.TRUE.equals(subscribed.get(key));
    }
}
