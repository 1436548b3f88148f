/*
 * Gives each test a fresh SDK run. setUp wraps the application so that lookups of the CSDS and
 * LPTag domains resolve to the shared server, and booleans or integers chosen by a test override
 * the resources. It then clears the SDK's singletons by reflection and initializes the manager for
 * a new random brand, which is registered with the server first. Callbacks and broadcasts are
 * recorded as short strings in events. Tests then connect, poll with await, which idles the main
 * looper before each check, and read tables through rows and stored.
 */
package app.messaging;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Looper;

import com.evdedex.infra.LocalBroadcastRegistration;
import com.evdedex.infra.R;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.auth.AuthType;
import com.evdedex.infra.callbacks.InitCallback;
import com.evdedex.infra.consumer.LpPreferences;
import com.evdedex.infra.database.BaseDbAccessor;
import com.evdedex.infra.database.DatabaseManager;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.preferences.AuthPreferences;
import com.evdedex.infra.preferences.PushMessagePreferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import app.conversation.Dialog;
import app.sdk.api.MessagingCallback;
import backend.Await;
import backend.BackendServer;
import backend.CsdsApi;
import backend.MessagingApi;

/** A run of the messaging core as the app joins it: the SDK initialized against the backend stand-in, a new brand. */
@RunWith(RobolectricTestRunner.class)
public abstract class MessagingTestBase {
    protected static final String APP = "app-install";
    /**
     * Callbacks and receivers append while tests read and clear the list, so a copy-on-write list
     * keeps iteration from failing on concurrent changes.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected BackendServer server;
    protected MessagingApi messaging;
    protected String brand;
    protected MessagingController controller;
    protected Context context;
    /** Boolean settings (resource ids) that read true. */
    protected final Set<Integer> settingsOn = new HashSet<>();
    /** Integer settings (resource ids) with the value a test gives them. */
    protected final Map<Integer, Integer> integers = new java.util.HashMap<>();

    /** Reads the SDK's tables. */
    static class Rows extends BaseDbAccessor {
        /**
         * The accessor is built on the messages table, but column runs raw SQL, so any table can
         * be queried.
         */
        Rows() {
            super("messages");
        }

        /**
         * Joins the first column of every row with commas: one row gives its value, several give
         * "a,b", none gives an empty string, and a NULL value appears as the text null. The cursor
         * closes through try-with-resources.
         */
        String column(String sql, Object... args) {
            StringBuilder values = new StringBuilder();
            try (Cursor cursor = getTable().rawQuery(sql, args)) {
                while (cursor.moveToNext()) {
                    values.append(values.length() > 0 ? "," : "").append(cursor.getString(0));
                }
            }
            return values.toString();
        }
    }

    /**
     * Sets each named declared field to false when its type is boolean and to null otherwise, with
     * a null target for static fields. Only boolean and reference fields can be cleared this way.
     */
    public static void clear(Class<?> type, Object target, String... fields) throws Exception {
        for (String name : fields) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, field.getType() == boolean.class ? false : null);
        }
    }

    /**
     * The app with the CSDS and LPTag hosts (resources naming the default port) at this run's
     * server, and the boolean settings a test turns on.
     */
    private Context withHosts(String host) {
        // Only these three lookups are overridden; everything else comes from the application's
        // own resources.
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.csds_domain || id == R.string.lptag_domain ? host : super.getString(id);
            }

            @Override
            public boolean getBoolean(int id) {
                // A setting in settingsOn reads true and the rest keep their resource value, so a
                // test can turn settings on but never off.
                return settingsOn.contains(id) || super.getBoolean(id);
            }

            @Override
            public int getInteger(int id) {
                // A value set by the test wins, but the resource value is still read first as the
                // getOrDefault argument, so the resource must exist.
                return integers.getOrDefault(id, super.getInteger(id));
            }
        };
        // getApplicationContext returns the wrapper itself, so SDK code that asks for the
        // application context still sees the overridden resources.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    /** Forgets the SDK's state of the previous run: its singletons, preferences, database and sockets. */
    public static void resetSdk() throws Exception {
        // Nulling these instance fields makes the next getInstance build fresh objects.
        clear(MessagingManager.class, null, "instance");
        clear(DatabaseManager.class, null, "instance");
        clear(AuthPreferences.class, null, "instance");
        clear(LpPreferences.class, null, "instance");
        // The push preferences singleton is kept, and only its preferences field is cleared.
        clear(PushMessagePreferences.class, PushMessagePreferences.INSTANCE, "preferences");
        // The components singleton is kept, but its manager, request, handler and event manager
        // are nulled and initialized is set to false, so init runs in full again.
        clear(SdkComponents.class, SdkComponents.instance, "consumerManager", "initRequest", "initialized", "mainHandler", "eventManager");
        // Drops the previous run's socket connections from the socket manager's map.
        Field sockets = SocketManager.class.getDeclaredField("connections");
        sockets.setAccessible(true);
        ((Map<?, ?>) sockets.get(SocketManager.getInstance())).clear();
    }

    @Before
    public void setUp() throws Exception {
        // One server serves every test, which is why tests restore the server settings they change
        // and each run uses a new random brand.
        server = BackendServer.shared();
        context = withHosts(server.getHost());
        // The reset comes after the wrapped context is built and before any init, so nothing from
        // the previous run reaches this one.
        resetSdk();
        SdkComponents.instance.init(context);
        messaging = server.api(MessagingApi.class);
        brand = "brand-" + UUID.randomUUID();
        server.api(CsdsApi.class).addBrand(brand);
        MessagingManager.getInstance().initWithKeys(context, brand, APP);
        // The account is the brand prefixed with "account-", and the listener records init once
        // initialization finishes.
        MessagingManager.getInstance().init(context, new ConsumerRequest(APP, "tag", "account-" + brand, null),
                new com.evdedex.infra.callbacks.InitListener() {
                    @Override
                    public InitCallback getInitCallback() {
                        return null;
                    }

                    @Override
                    public void onInitialized() {
                        events.add("init");
                    }
                });
        // The controller is taken from the manager after init, and each facade callback below
        // records one event string.
        controller = MessagingManager.getInstance().getSdk();
        controller.uiEventNotifier.setFacade(new MessagingCallback() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onConnectionError(ConnectionError reason, String arg) {
                events.add("error " + reason);
            }

            @Override
            public void onConversationStarted(app.sdk.api.model.ConversationInfo info) {
                events.add("started " + info.getConversationId());
            }

            @Override
            public void onConversationClosed(app.sdk.api.model.ConversationInfo info) {
                events.add("closed " + info.getCloseReason());
            }

            @Override
            public void onCloseReason(app.conversation.data.types.CloseReason reason) {
                events.add("reason " + reason);
            }

            @Override
            public void onTypingIndicator(boolean typing) {
                events.add("typing " + typing);
            }

            @Override
            public void onTtrUrgent() {
                events.add("ttr URGENT");
            }

            @Override
            public void onTtrNormal() {
                events.add("ttr NORMAL");
            }

            @Override
            public void onMessageSent(app.sdk.messaging.conversation.ConversationEvent message) {
                events.add("sent");
            }
        });
        // The socket-ready and history-ended broadcasts are recorded with their boolean extras,
        // which default to false.
        new LocalBroadcastRegistration.Builder().addAction("BROADCAST_KEY_SOCKET_READY_ACTION").build((c, intent) ->
                events.add("ready " + intent.getBooleanExtra("BROADCAST_KEY_SOCKET_READY_EXTRA", false)));
        new LocalBroadcastRegistration.Builder().addAction("BROADCAST_FETCH_HISTORY_ENDED").build((c, intent) ->
                events.add("history " + intent.getBooleanExtra("FETCH_HISTORY_SUCCESS", false)));
    }

    /** Waits, running the main thread's tasks, until the value is there. */
    protected static <T> T await(Callable<T> value) throws Exception {
        // Await.until repeats the check, and idling the main looper first runs posted tasks so
        // that callbacks and broadcasts reach events.
        return Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return value.call();
        });
    }

    /**
     * Builds authenticated credentials with the code as the auth key and clears events first, so
     * later waits see only this connection; it does not wait itself.
     */
    protected AuthCredentials connect(String code) throws Exception {
        AuthCredentials credentials = new AuthCredentials(AuthType.AUTH);
        credentials.setAuthKey(code);
        events.clear();
        controller.connectBrand(brand, credentials, null);
        return credentials;
    }

    /**
     * Connects and then waits for the connected callback, returning the credentials for later
     * foreground calls.
     */
    protected AuthCredentials connected(String code) throws Exception {
        AuthCredentials credentials = connect(code);
        await(() -> events.contains("connected"));
        return credentials;
    }

    public static String rows(String sql, Object... args) {
        return new Rows().column(sql, args);
    }

    /** The rows' values, null while there is none. */
    public static String stored(String sql, Object... args) {
        String values = rows(sql, args);
        return values.isEmpty() ? null : values;
    }

    /** A conversation an agent accepted, open in the stores. */
    protected Dialog agentConversation() throws Exception {
        // The server requests a conversation for the consumer id and accepts it with an agent name
        // and avatar.
        String conversation = messaging.requestConversation(brand, controller.getInvitationFormUrl(brand));
        messaging.acceptConversation(brand, conversation, "Ann", "https://img.test/ann.png");
        // The wait ends only when the active dialog is open and has an assigned agent.
        return await(() -> {
            Dialog dialog = controller.dialogStore.getActiveDialog();
            return dialog != null && dialog.isOpen() && dialog.getAssignedAgentId() != null ? dialog : null;
        });
    }

    /**
     * All message texts, sorted and comma-joined, so that a test can compare the whole table as
     * one string; the result is empty when there are none.
     */
    protected String messages() {
        return rows("select text from messages order by text");
    }
}
