/*
 * Exercises the badge counter and unregister requests against the shared backend's pusher API,
 * using a consumer from a real sign-up login through ConsumerManager. The device registration is
 * posted directly with OkHttp under the consumer's token, the pusher is told to count one push,
 * and BadgeCounterRequest must then read back "1". UnregisterPusherRequest removes the
 * registration and, run a second time with a new callback, gets a 404 reported as an error. A
 * second test uses a MockWebServer that drops the connection, to check that an error with no
 * message still reaches the callback.
 */
package com.evdedex.infra.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.PushType;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.consumer.ConsumerManager;
import com.evdedex.infra.consumer.LoginTest;
import com.evdedex.infra.message.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import backend.BackendServer;
import backend.PusherApi;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class PusherRequestsTest {

    @Test
    public void badgeCounterAndUnregisterReachThePusher() throws Exception {
        SdkComponents.instance.init(RuntimeEnvironment.getApplication());
        BackendServer server = BackendServer.shared();
        String host = server.getHost();
        LoginTest.Outcome login = new LoginTest.Outcome();
        new ConsumerManager(RuntimeEnvironment.getApplication(), "brand-push")
                .login(new AuthCredentials(AuthType.SIGN_UP), host, "5.8.0", Collections.emptyList(), "app", login);
        // After a plain login the listener's array holds "in" at index 0 and the consumer at index
        // 1.
        Consumer consumer = (Consumer) login.await()[1];
        // The device was registered by an earlier run.
        Request register = new Request.Builder().url("https://" + host + "/api/account/brand-push/device/register?v=2.0")
                .header("authorization", "bearer " + consumer.getLpToken())
                .post(RequestBody.create("{\"appId\":\"app\",\"deviceToken\":\"device-1\",\"platform\":\"FCM\"}", MediaType.get("application/json"))).build();
        // The registration must succeed, or the badge and unregister steps below would have
        // nothing to act on.
        try (Response response = new OkHttpClient().newCall(register).execute()) {
            assertTrue(response.isSuccessful());
        }
        PusherApi pusher = server.api(PusherApi.class);
        // Counts one push for this consumer, which is the "1" the badge request must return.
        pusher.countPush("brand-push", consumer.getConsumerId());

        ConnectionRequestsTest.Result<String> badge = new ConnectionRequestsTest.Result<>();
        new BadgeCounterRequest("https://" + host + "/api/account/brand-push/device/badge", consumer.getLpToken(), Collections.emptyList(), badge).execute();
        assertEquals("1", badge.await());

        List<String> tokens = Collections.singletonList(consumer.getLpToken());
        ConnectionRequestsTest.Result<Void> unregistered = new ConnectionRequestsTest.Result<>();
        // The token list goes in last and the callback is set separately, so the same request
        // object can run again with another callback.
        UnregisterPusherRequest unregister = new UnregisterPusherRequest("https://" + host + "/api/account/brand-push/device/unregister?v=2.0", consumer.getConsumerId(), "app", "FCM", "SIGN_UP", tokens);
        unregister.setPushType(PushType.FCM);
        unregister.setCallback(unregistered);
        unregister.execute();
        unregistered.await();
        // After unregistering, the pusher holds no registration for this brand, consumer and app.
        assertNull(pusher.registration("brand-push", consumer.getConsumerId(), "app"));

        ConnectionRequestsTest.Result<Void> again = new ConnectionRequestsTest.Result<>();
        unregister.setCallback(again);
        // Running the same request again finds nothing to remove; the server answers 404 and the
        // callback gets an exception whose message carries that code.
        unregister.execute();
        try {
            again.await();
            throw new AssertionError("unknown registration removed");
        } catch (ExecutionException e) {
            assertNotNull(e.getCause().getMessage());
            assertTrue(e.getCause().getMessage().contains("response code: 404"));
        }
    }

    @Test
    public void badgeCounterFailureWithoutMessageReachesTheCallback() throws Exception {
        SdkComponents.instance.init(RuntimeEnvironment.getApplication());
        // The connection drops where the answer's first chunk should start: an error with no message.
        try (MockWebServer dropped = new MockWebServer()) {
            dropped.enqueue(new MockResponse().setHeader("Transfer-Encoding", "chunked").setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
            ConnectionRequestsTest.Result<String> badge = new ConnectionRequestsTest.Result<>();
            new BadgeCounterRequest(dropped.url("/badge").toString(), "token", Collections.emptyList(), badge).execute();
            try {
                badge.await();
                throw new AssertionError("badge from a dropped connection");
            } catch (ExecutionException e) {
                // A null message must not stop the error from reaching the callback: the future
                // still completes exceptionally.
                assertNull(e.getCause().getMessage());
            }
        }
    }
}
