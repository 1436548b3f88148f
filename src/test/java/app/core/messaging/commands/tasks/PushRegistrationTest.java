/*
 * Tests push registration against one shared in-process backend. Each test builds a
 * MessagingController for its own brand, with the pusher and idp domains pointing at that backend,
 * and drives registration through fetchDataFromServer. It then checks two things: the backend's
 * stored registration and the per-brand REGISTERED preference flag. Outcome turns the
 * ResponseCallback into a future, so each step is awaited before the next one starts. controller()
 * calls initWithKeys on the same SdkComponents.instance that setUp has already initialised.
 */
package app.core.messaging.commands.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.PushType;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.auth.AuthType;
import com.evdedex.infra.consumer.LpPreferences;

import app.conversation.UserRepository;
import app.core.messaging.managers.ConsumerConfig;
import app.messaging.MessagingController;
import app.messaging.accounts.AccountsController;
import app.tasks.pusher.UnregisterPusherCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import backend.Await;
import backend.BackendServer;
import backend.IdpApi;
import backend.PusherApi;

/** registerLPPusher's core: the push token registered for the brand's consumer, and unregistered again. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    /**
     * Per-brand preference flag recording that a registration is believed to exist. Tests read it
     * to check that state and write it to force that state.
     */
    private static final String REGISTERED = "IS_PUSHER_REGISTERED_PREFERENCE_KEY";
    private BackendServer server;

    /** "ok", or the failure. */
    static class Outcome extends CompletableFuture<Object> implements ResponseCallback<Void, Exception> {
        @Override
        public void onSuccess(Void result) {
            complete("ok");
        }

        @Override
        public void onError(Exception error) {
            complete(error);
        }

        /**
         * The ten-second bound makes a callback that never fires fail the test with
         * TimeoutException instead of hanging it.
         */
        Object await() throws Exception {
            return get(10, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkComponents.instance.init(RuntimeEnvironment.getApplication());
        // The server is shared across tests, so each test uses its own brand id to keep the
        // backend's registrations apart.
        server = BackendServer.shared();
    }

    /** A controller whose brand knows its service domains (as CSDS leaves them), with the brand's consumer manager. */
    private MessagingController controller(String brandId) {
        SdkComponents.instance.initWithKeys(RuntimeEnvironment.getApplication(), brandId, "app-1");
        MessagingController controller = new MessagingController();
        controller.brandManager = new AccountsController(new ConsumerConfig());
        controller.userRepository = new UserRepository();
        HashMap<String, String> domains = new HashMap<>();
        domains.put("pusher", server.getHost());
        domains.put("idp", server.getHost());
        // Both service names map to the one backend host, so the login step and the push
        // registration are both served by it.
        controller.brandManager.updateCsdsDomains(brandId, domains);
        return controller;
    }

    private Object register(MessagingController controller, String brandId) throws Exception {
        Outcome outcome = new Outcome();
        controller.fetchDataFromServer(brandId, "app-1", "device-1", PushType.FCM, new AuthCredentials(AuthType.UN_AUTH), outcome);
        return outcome.await();
    }

    @Test
    public void registeredThenUnregisteredWhenTheConsumerChanges() throws Exception {
        MessagingController controller = controller("brand-pusher");
        assertEquals("ok", register(controller, "brand-pusher"));
        // Read after registration succeeds, because the backend keys each registration by brand,
        // consumer and app.
        String consumerId = SdkComponents.instance.getConsumerManager().getConsumer().getConsumerId();
        PusherApi pusher = server.api(PusherApi.class);
        assertEquals("device-1", pusher.registration("brand-pusher", consumerId, "app-1").getString("deviceToken"));
        assertTrue(LpPreferences.getInstance().getBoolean(REGISTERED, "brand-pusher", false));

        // This call on the same brand and consumer leads to unregistration. Both effects happen
        // asynchronously, so both are awaited. The default of true means an absent flag keeps the
        // wait going; the wait ends only when the stored flag is false.
        controller.sendCustomerInfo("brand-pusher", consumerId);
        Await.until(() -> pusher.registration("brand-pusher", consumerId, "app-1") == null);
        Await.until(() -> !LpPreferences.getInstance().getBoolean(REGISTERED, "brand-pusher", true));
    }

    @Test
    public void failuresAndSkips() throws Exception {
        IdpApi idp = server.api(IdpApi.class);
        try {
            // A 503 outage makes the login step fail. The finally block resets it to 0 so later
            // tests on the shared server are not affected.
            idp.setOutage(503);
            assertTrue(((Exception) register(controller("brand-pusher-idp"), "brand-pusher-idp")).getMessage().contains("login failed"));
        } finally {
            idp.setOutage(0);
        }
        MessagingController controller = controller("brand-pusher-2");
        Outcome cancelled = new Outcome();
        // Passes null credentials, and cancelAll follows at once. The callback must then receive
        // an exception with exactly this message, and the backend must hold no registration for
        // the brand.
        controller.fetchDataFromServer("brand-pusher-2", "app-1", "device-1", PushType.FCM, null, cancelled);
        PusherTasks.cancelAll();
        assertEquals("Push registration cancelled", ((Exception) cancelled.await()).getMessage());
        PusherApi pusher = server.api(PusherApi.class);
        String consumerId = SdkComponents.instance.getConsumerManager().getConsumer().getConsumerId();
        assertNull(pusher.registration("brand-pusher-2", consumerId, "app-1"));

        // Registered and unregistered at once; a second unregister has nothing to do.
        assertEquals("ok", register(controller, "brand-pusher-2"));
        Outcome unregistered = new Outcome();
        new UnregisterPusherCommand(controller, "brand-pusher-2", "app-1", PushType.FCM, unregistered, true).execute();
        assertEquals("ok", unregistered.await());
        assertNull(pusher.registration("brand-pusher-2", consumerId, "app-1"));
        Outcome skipped = new Outcome();
        new UnregisterPusherCommand(controller, "brand-pusher-2", "app-1", PushType.FCM, skipped, true).execute();
        assertEquals("ok", skipped.await());
        // Flagged as registered while the server has no registration: retried, then the failure.
        LpPreferences.getInstance().putBoolean(REGISTERED, "brand-pusher-2", true);
        Outcome failed = new Outcome();
        new UnregisterPusherCommand(controller, "brand-pusher-2", "app-1", PushType.FCM, failed, true).execute();
        assertTrue(((Exception) failed.await()).getMessage().contains("response code: 404"));
    }
}
