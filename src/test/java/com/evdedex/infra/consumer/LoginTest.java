/*
 * Logs consumers in through ConsumerManager against the shared backend's IDP and checks both what
 * the AuthListener receives and what the manager keeps. Outcome turns the listener into a future
 * of an array whose first element names the outcome: "in" with the consumer, "swap" with the new
 * consumer then the old, or "failed" with the AuthError; it is public so other tests can log in
 * the same way. setUp resets the AuthPreferences singleton by reflection before each test. hostJwt
 * builds an unsigned JWT whose payload holds only a subject and an expiry, enough to drive the
 * valid and expired host-JWT paths.
 */
package com.evdedex.infra.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.auth.AuthType;
import com.evdedex.infra.callback.AuthListener;
import com.evdedex.infra.message.Consumer;
import com.evdedex.infra.model.errors.AuthError;
import com.evdedex.infra.model.types.AuthFailureReason;
import com.evdedex.infra.preferences.AuthPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.IdpApi;

/** Logging a consumer in against the server's IDP, as ConsumerManager runs AuthRequest. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String BAD_PIN = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
    private Context context;
    private BackendServer server;

    /** What one login ended in: "in", "swap" or the failure. */
    public static class Outcome extends CompletableFuture<Object[]> implements AuthListener {
        @Override
        public void onLoggedIn(Consumer consumer) {
            complete(new Object[]{"in", consumer});
        }

        @Override
        public void onConsumerSwap(Consumer oldConsumer, Consumer newConsumer) {
            // The new consumer sits at index 1 and the old at index 2, so index 1 always holds the
            // current consumer, as after a plain login.
            complete(new Object[]{"swap", newConsumer, oldConsumer});
        }

        @Override
        public void onAuthFailed(AuthError error) {
            complete(new Object[]{"failed", error});
        }

        public Object[] await() throws Exception {
            return get(10, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkComponents.instance.init(context);
        Field instance = AuthPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Resetting the static instance keeps one test's cached preferences object from carrying
        // into the next.
        instance.set(null, null);
        server = BackendServer.shared();
    }

    private Object[] login(ConsumerManager manager, AuthCredentials credentials, List<String> pins) throws Exception {
        Outcome outcome = new Outcome();
        manager.login(credentials, server.getHost(), "5.8.0", pins, "app", outcome);
        return outcome.await();
    }

    private Object[] login(ConsumerManager manager, AuthCredentials credentials) throws Exception {
        return login(manager, credentials, Collections.emptyList());
    }

    /**
     * Either the code or the JWT may be null; tests pass one or the other, and both null to get
     * AUTH_INVALID.
     */
    private static AuthCredentials auth(String code, String jwt) {
        AuthCredentials credentials = new AuthCredentials(AuthType.AUTH);
        credentials.setAuthKey(code);
        credentials.setHostAppJwt(jwt);
        return credentials;
    }

    private static String hostJwt(String subject, long expiresSeconds) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"sub\":\"" + subject + "\",\"exp\":" + expiresSeconds + "}";
        // Builds header.payload.sig with each JSON part base64url-encoded without padding; the
        // header is {"alg":"none"} and the signature is literal text, so only the claims vary. An
        // exp of 1000 lies far in the past, while now plus 600 seconds is ten minutes ahead.
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    @Test
    public void anonymousLoginIsStoredAndKeepsItsConsumer() throws Exception {
        ConsumerManager manager = new ConsumerManager(context, "brand-anon");
        Object[] first = login(manager, new AuthCredentials(AuthType.UN_AUTH));
        assertEquals("in", first[0]);
        Consumer consumer = (Consumer) first[1];
        // The IDP's verify maps the issued token back to the consumer id, so the token must have
        // come from this server.
        assertEquals(consumer.getConsumerId(), server.api(IdpApi.class).verify(consumer.getLpToken()));
        assertTrue(manager.isAuthenticated());
        // The same consumer id with a new token is the same consumer, in hashed collections too.
        assertTrue(new HashSet<>(Collections.singleton(consumer)).contains(new Consumer(null, "brand-anon", consumer.getConsumerId(), null, "new-token")));

        // A new manager for the same brand already has the consumer saved by the first login,
        // before any call to the server.
        ConsumerManager restarted = new ConsumerManager(context, "brand-anon");
        assertEquals(consumer.getConsumerId(), restarted.getConsumer().getConsumerId());
        Object[] again = login(restarted, new AuthCredentials(AuthType.UN_AUTH));
        assertEquals("in", again[0]);
        assertEquals(consumer.getConsumerId(), ((Consumer) again[1]).getConsumerId());
        // Logout drops authentication but keeps the consumer.
        restarted.logout();
        assertFalse(restarted.isAuthenticated());
        assertTrue(restarted.hasConsumer());
    }

    @Test
    public void authenticatedLoginsAndConsumerSwap() throws Exception {
        ConsumerManager manager = new ConsumerManager(context, "brand-auth");
        Object[] withCode = login(manager, auth("code-1", null));
        assertEquals("in", withCode[0]);
        // A different subject under the same brand gives a swap: index 2 is the consumer from the
        // code login, index 1 a new one that the manager now holds.
        Object[] withJwt = login(manager, auth(null, hostJwt("user-2", System.currentTimeMillis() / 1000 + 600)));
        assertEquals("swap", withJwt[0]);
        assertEquals(((Consumer) withCode[1]).getConsumerId(), ((Consumer) withJwt[2]).getConsumerId());
        assertNotEquals(((Consumer) withCode[1]).getConsumerId(), ((Consumer) withJwt[1]).getConsumerId());
        assertEquals(((Consumer) withJwt[1]).getConsumerId(), manager.getConsumer().getConsumerId());

        // A sign-up needs neither code nor JWT and still yields a consumer id.
        Object[] signUp = login(new ConsumerManager(context, "brand-signup"), new AuthCredentials(AuthType.SIGN_UP));
        assertEquals("in", signUp[0]);
        assertNotNull(((Consumer) signUp[1]).getConsumerId());
    }

    /**
     * Every failure must also leave the manager with no consumer.
     */
    private AuthFailureReason failure(ConsumerManager manager, AuthCredentials credentials, List<String> pins) throws Exception {
        Object[] outcome = login(manager, credentials, pins);
        assertEquals("failed", outcome[0]);
        assertNull(manager.getConsumer());
        return ((AuthError) outcome[1]).getReason();
    }

    @Test
    public void failuresAreClassified() throws Exception {
        ConsumerManager manager = new ConsumerManager(context, "brand-errors");
        List<String> none = Collections.emptyList();
        // An exp of 1000 seconds after the epoch is long past, giving TOKEN_EXPIRED; no code and
        // no JWT gives AUTH_INVALID; a pin the server's certificate does not match gives
        // INVALID_CERTIFICATE.
        assertEquals(AuthFailureReason.TOKEN_EXPIRED, failure(manager, auth(null, hostJwt("user-3", 1000)), none));
        assertEquals(AuthFailureReason.AUTH_INVALID, failure(manager, auth(null, null), none));
        assertEquals(AuthFailureReason.INVALID_CERTIFICATE, failure(manager, auth("code-4", null), Collections.singletonList(BAD_PIN)));

        // A stored unauthenticated token the server does not know makes the next anonymous login
        // fail with USER_EXPIRED; the stored token is then empty, and a retry logs in.
        AuthPreferences.getInstance(context).saveAccountUnAuthToken("brand-errors", "a-token-the-server-forgot");
        assertEquals(AuthFailureReason.USER_EXPIRED, failure(manager, new AuthCredentials(AuthType.UN_AUTH), none));
        assertEquals("", AuthPreferences.getInstance(context).getAccountUnAuthToken("brand-errors", null));
        assertEquals("in", login(manager, new AuthCredentials(AuthType.UN_AUTH))[0]);

        IdpApi idp = server.api(IdpApi.class);
        try {
            // The outage status chooses the failure class: 599 gives NETWORK and 503 gives
            // IDP_FAILURE.
            idp.setOutage(599);
            assertEquals(AuthFailureReason.NETWORK, failure(manager, auth("code-5", null), none));
            idp.setOutage(503);
            assertEquals(AuthFailureReason.IDP_FAILURE, failure(manager, auth("code-5", null), none));
        } finally {
            // Setting the outage back to 0 in finally keeps the shared server answering normally
            // for later tests even when an assertion fails.
            idp.setOutage(0);
        }
    }
}
