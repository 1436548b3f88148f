/*
 * Base for app tests under Robolectric. Before each test, it resets the SDK singletons and
 * registers the brand with the shared backend. Tests open screens with launch, drive the phone
 * with run, which runs looper tasks, started services and started activities, and poll with await.
 * top tracks the activity in front, and intents collects implicit intents such as link views and
 * shares. After each test, the top screen is paused and the cached analytics events are emptied.
 */
package com.raldebex.raldebex;

import static app.messaging.MessagingTestBase.clear;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.analytics.AnalyticsService;
import com.evdedex.infra.analytics.AnalyticsServices;
import com.evdedex.infra.messaging_ui.ConversationActivity;
import com.evdedex.infra.messaging_ui.MessagingUiManager;
import com.evdedex.messaging.sdk.api.EvdeDexSdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.messaging.MessagingManager;
import app.messaging.MessagingTestBase;
import app.monitoring.MonitoringClient;
import app.monitoring.MonitoringSdk;
import backend.Await;
import backend.BackendServer;
import backend.CsdsApi;
import backend.MessagingApi;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

/**
 * The app on the stand-ins as the phone runs it: a fresh SDK per test, the backend stand-in, the
 * app's brand; started activities and services are run as the phone runs them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The brand registered with the backend in resetSdk and used in every SDK and server call.
     */
    protected static final String BRAND = "YOUR_BRAND_ID";
    /**
     * The same shared server instance in every test; the brand is added to it again before each
     * one.
     */
    protected BackendServer server;
    protected MessagingApi messaging;
    protected Application app;
    /**
     * The controller of the activity in front. launch sets it, and teardown pauses it.
     */
    protected ActivityController<? extends Activity> top;
    /** The intents started for other apps (to view a link, to share), in their order. */
    protected final List<Intent> intents = new ArrayList<>();
    /**
     * Whether top has been made visible yet. launch resets it, so the first run after a launch
     * calls visible() exactly once.
     */
    private boolean shown;

    @Before
    public void resetSdk() throws Exception {
        server = BackendServer.shared();
        server.api(CsdsApi.class).addBrand(BRAND);
        messaging = server.api(MessagingApi.class);
        app = RuntimeEnvironment.getApplication();
        MessagingTestBase.resetSdk();
        // Private singleton fields are cleared by reflection before SdkComponents.init, so that
        // initialization runs fresh rather than seeing the previous test's state.
        clear(MessagingUiManager.class, MessagingUiManager.getInstance(), "initialized", "initData");
        clear(EvdeDexSdk.class, null, "brandId");
        clear(MonitoringClient.class, MonitoringSdk.INSTANCE.getClient(), "initialized", "settings");
        SdkComponents.instance.init(app);
        // The phone's clock is this machine's, as the messages' times are.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /**
     * The screen on top is paused, finished or not, once a connection under way ended, so that neither its receivers
     * (app-wide) nor its socket reach a later test; the analytics events these runs logged stay out
     * of the process-wide queue that later tests count.
     */
    @After
    public void dropAnalytics() throws Exception {
        if (top != null) {
            if (top.get() instanceof ConversationActivity) {
                try {
                    // A wait that runs out surfaces here as an AssertionError and is swallowed, so
                    // teardown still pauses the screen.
                    await(() -> MessagingManager.getInstance().getSdk().isConnected(BRAND));
                } catch (AssertionError notConnected) {
                    // left as it is
                }
            }
            top.pause();
        }
        // cachedEvents is private, so it is reached by reflection and emptied through the
        // Collection interface.
        Field cached = AnalyticsService.class.getDeclaredField("cachedEvents");
        cached.setAccessible(true);
        ((java.util.Collection<?>) cached.get(AnalyticsServices.getAnalyticsService())).clear();
    }

    /** Starts the activity as the phone does, leaving what its start posted to the next run. */
    protected <T extends Activity> T launch(Intent intent, Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // visible() is deliberately left out here; run() calls it on its first pass.
        controller.create().start().postCreate(null).resume();
        top = controller;
        shown = false;
        return controller.get();
    }

    protected MainActivity launchApp() {
        return launch(new Intent(app, MainActivity.class), MainActivity.class);
    }

    /** Runs the main thread's tasks, the started services, and the started activities over the top one. */
    @SuppressWarnings("unchecked")
    protected void run() throws Exception {
        if (!shown && top != null) {
            shown = true;
            top.visible();
        }
        // idleFor advances the clock by 100 ms, so tasks posted with short delays run too, not
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Each started service is built from its class name and given one start command (flags 0,
        // startId 1). The loop repeats until no started service is left.
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
            Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service)
                    .create().startCommand(0, 1);
        }
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            // An intent with no component is meant for another app. A chooser wrapper is unwrapped
            // through EXTRA_INTENT, so tests see the inner share intent.
            if (intent.getComponent() == null) {
                intents.add(intent.hasExtra(Intent.EXTRA_INTENT) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent);
                continue;
            }
            if (top != null) {
                // An explicit intent pauses the current screen before its target is launched and
                // becomes top. The idle then runs what that launch posted.
                top.pause();
            }
            launch(intent, (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits, running the phone, until the value is there. */
    protected <T> T await(Callable<T> value) throws Exception {
        // Each polling step runs the phone first, so work triggered by run can make the value
        // appear.
        return Await.until(() -> {
            run();
            return value.call();
        });
    }

    /** The consumer's conversation on the server, once there is one. */
    protected JSONObject serverConversation(String consumer) throws Exception {
        return await(() -> {
            JSONArray conversations = messaging.conversations(BRAND);
            // Scans from the end so the newest conversation of the consumer is returned. Returning
            // null keeps the wait going.
            for (int i = conversations.length() - 1; i >= 0; i--) {
                JSONObject conversation = conversations.getJSONObject(i);
                // The consumer is matched as the conversation's first participant.
                if (conversation.getJSONArray("participants").getJSONObject(0).getString("id").equals(consumer)) {
                    return conversation;
                }
            }
            return null;
        });
    }

    /** A Dart method call on the app's channel; the reply's value, or null when none came. */
    protected Object dart(MainActivity activity, String channel, String method, Object arguments) {
        // reply[0] is set only if the reply callback runs before send returns; otherwise null is
        // returned.
        Object[] reply = {null};
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)),
                answer -> reply[0] = StandardMethodCodec.INSTANCE.decodeEnvelope(answer));
        return reply[0];
    }

    /** The conversation screen as the app opens it (Dart's routeToConversation), once the brand is connected. */
    protected ConversationActivity openConversation() throws Exception {
        MainActivity main = launchApp();
        run();
        dart(main, "com.raldebex/evdedex", "routeToConversation", Arrays.asList("Ann", "Lee", null, "Smith", "555"));
        // Waits until run() has launched the conversation activity as top.
        ConversationActivity screen = (ConversationActivity) await(() -> top.get() instanceof ConversationActivity ? top.get() : null);
        await(() -> MessagingManager.getInstance().getSdk().isConnected(BRAND));
        return screen;
    }

    /** The consumer the SDK logged in for the brand, once there is one. */
    protected String consumerId() throws Exception {
        return await(() -> SdkComponents.instance.getConsumerManager().getConsumer() != null
                ? SdkComponents.instance.getConsumerManager().getConsumer().getConsumerId() : null);
    }

    /** One column of the SDK's tables, values joined by commas. */
    protected static String rows(String sql, Object... args) {
        return MessagingTestBase.rows(sql, args);
    }
}
