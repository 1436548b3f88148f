package app.sdk.messaging.connection;

import com.evdedex.infra.i0.d.n;
import com.evdedex.infra.i0.d.o;

import app.conversation.fetch.TaskListener;
import app.messaging.MessagingController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the brands' connections (the connection tasks, the socket, the session) and keeps each
 * brand's connection state and its conversation subscriptions.
 */
public class SubscriptionStore {

    /** A brand's connection state. */
    public static class Connection {
        private final long initTimestamp = System.currentTimeMillis();
        private volatile boolean connected;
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
    }

    /** Who hears how a brand's socket connection goes. */
    public static class Subscription {
        private volatile TaskListener listener;

        public void setListener(TaskListener listener) {
            this.listener = listener;
        }

        public TaskListener getListener() {
            return listener;
        }
    }

    private final MessagingController controller;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, String> subscriptionIds = new ConcurrentHashMap<>();
    private final Map<String, Boolean> subscribed = new ConcurrentHashMap<>();
    private final Map<String, Long> latestVersions = new ConcurrentHashMap<>();
    private final Map<String, Long> savedVersions = new ConcurrentHashMap<>();

    public SubscriptionStore(MessagingController controller) {
        this.controller = controller;
    }

    /** Starts what the store runs once the SDK is initialized. */
    public void startUp() {
        // TODO flow: start the store (listen to the sockets' states, reconnect brands that were connected).
        throw new UnsupportedOperationException("TODO flow: SubscriptionStore.startUp");
    }

    /** Makes the brand known to the store, with a fresh connection state. */
    public void initBrand(String brandId) {
        connections.computeIfAbsent(brandId, id -> new Connection());
        subscriptions.computeIfAbsent(brandId, id -> new Subscription());
    }

    public boolean hasBrand(String brandId) {
        return connections.containsKey(brandId);
    }

    /**
     * Connects the brand: runs the connection tasks in order (database, CSDS, LPTag, engagement,
     * IDP, configuration, site settings, open socket, then the session via InitAmsSessionCommand).
     */
    public void connectBrand(String brandId, boolean sync) {
        // TODO flow: run the SdkTask chain for the brand, retry/report failures through uiEventNotifier, then InitAmsSessionCommand.
        throw new UnsupportedOperationException("TODO flow: connect brand " + brandId);
    }

    /** Closes the brand's socket and forgets its session. */
    public void disconnectBrand(String brandId) {
        // TODO flow: close the brand's socket (CloseConnectionTask) and reset its connection state.
        throw new UnsupportedOperationException("TODO flow: disconnect brand " + brandId);
    }

    /** The app went to the background: the socket is closed after the dropped timestamp. */
    public void pauseBrand(String brandId, long droppedTimestamp) {
        // TODO flow: pause the brand's connection when the app goes to the background.
        throw new UnsupportedOperationException("TODO flow: pause brand " + brandId);
    }

    /** The app came to the foreground: the brand reconnects. */
    public void resumeBrand(String brandId) {
        // TODO flow: resume (reconnect) the brand's connection when the app comes to the foreground.
        throw new UnsupportedOperationException("TODO flow: resume brand " + brandId);
    }

    /** Stops the brand's subscriptions and connection for good. */
    public void unsubscribeBrand(String brandId) {
        // TODO flow: unsubscribe the brand (close its socket, drop its subscriptions and state).
        throw new UnsupportedOperationException("TODO flow: unsubscribe brand " + brandId);
    }

    /** The host's foreground service started: the brand's connection is kept while it runs. */
    public void startService(String brandId) {
        // TODO flow: keep the brand connected while the host's service runs.
        throw new UnsupportedOperationException("TODO flow: service started for " + brandId);
    }

    public void stopService(String brandId) {
        // TODO flow: let the brand's connection follow the app's foreground state again.
        throw new UnsupportedOperationException("TODO flow: service stopped for " + brandId);
    }

    /** True when the brand's socket is open. */
    public boolean isSocketOpen(String brandId) {
        String url = controller.brandManager.getConnectionUrl(brandId);
        return url != null && n.c().e(url) == o.OPEN;
    }

    /** True when the brand's connection is complete: socket open and session initialized. */
    public boolean isConnected(String brandId) {
        Connection connection = connections.get(brandId);
        return connection != null && connection.isConnected() && isSocketOpen(brandId);
    }

    /** When the brand's connection state was created, in ms. */
    public long getInitTimestamp(String brandId) {
        return getConnection(brandId).initTimestamp;
    }

    public Connection getConnection(String brandId) {
        return connections.computeIfAbsent(brandId, id -> new Connection());
    }

    public Subscription getSubscription(String brandId) {
        return subscriptions.computeIfAbsent(brandId, id -> new Subscription());
    }

    /** The newest conversations version the server told of, 0 when none. */
    public long getLatestVersion(String brandId) {
        Long version = latestVersions.get(brandId);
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

    public void setSubscribed(String key, boolean isSubscribed) {
        subscribed.put(key, isSubscribed);
    }

    public boolean isSubscribed(String key) {
        return Boolean.TRUE.equals(subscribed.get(key));
    }
}
