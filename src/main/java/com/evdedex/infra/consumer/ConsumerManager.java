/*
 * Tracks one brand's consumer and runs login through an AuthRequest, starting from the consumer
 * cached in AuthPreferences. login sets AUTH_IN_PROGRESS and starts the request. Its result comes
 * back through an inner listener that routes to handleLoggedIn, handleConsumerSwap or
 * handleAuthFailed. Each of these updates the state and consumer, persists the consumer, notifies
 * every AuthSubscriber and then the pending AuthListeners. The instance monitor guards all shared
 * state. Subscribers stay registered, while login listeners are cleared after each outcome.
 */
package com.evdedex.infra.consumer;

import android.content.Context;

import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.callback.AuthListener;
import com.evdedex.infra.callback.AuthSubscriber;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.message.Consumer;
import com.evdedex.infra.model.errors.AuthError;
import com.evdedex.infra.auth.AuthRequest;
import com.evdedex.infra.preferences.AuthPreferences;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConsumerManager {

    public enum AuthState {
        NOT_AUTHENTICATED,
        AUTH_IN_PROGRESS,
        AUTHENTICATED,
        AUTH_FAILED
    }

    private final Context context;
    private final String brandId;
    private final AuthPreferences store;

    private Consumer consumer;
    /**
     * Starts NOT_AUTHENTICATED even when a consumer was loaded from the store, so hasConsumer can
     * be true while isAuthenticated is false.
     */
    private AuthState authState = AuthState.NOT_AUTHENTICATED;
    private AuthRequest authTask;

    private final Set<AuthSubscriber> subscribers;
    /**
     * Listeners passed to login wait here until the next outcome. If several logins are started
     * before one finishes, all their listeners receive that one outcome.
     */
    private final Set<AuthListener> consumerListeners;

    public ConsumerManager(@NotNull Context appContext, @NotNull String brandId) {
        this.context = appContext;
        this.brandId = brandId;
        this.store = AuthPreferences.Companion.getInstance(appContext);

        this.consumerListeners = new HashSet<>();
        this.subscribers = new HashSet<>();

        // With an empty brandId nothing is loaded from the store and consumer stays null.
        if (brandId.length() > 0) {
            consumer = store.getAuthData(brandId);
        }
    }

    @Nullable
    public Consumer getConsumer() {
        synchronized (this) {
            return consumer;
        }
    }

    public boolean hasConsumer() {
        synchronized (this) {
            return consumer != null;
        }
    }

    public final boolean isAuthenticated() {
        synchronized (this) {
            // Both conditions are needed: markAuthenticated alone leaves this false while no
            // consumer is set, and logout makes it false while the consumer is kept.
            return authState == AuthState.AUTHENTICATED && consumer != null;
        }
    }

    public final void login(@Nullable AuthCredentials credentials,
                            @Nullable String domain,
                            @Nullable String msdk,
                            @Nullable List<String> handoverParams,
                            @Nullable String appName,
                            @Nullable AuthListener listener) {
        synchronized (this) {
            // Any running request is cancelled and dropped before a new one starts, so at most one
            // AuthRequest is held at a time.
            if (authTask != null) {
                authTask.cancel();
                authTask = null;
            }

            AuthState prevState = authState;
            authState = AuthState.AUTH_IN_PROGRESS;

            if (listener != null) {
                consumerListeners.add(listener);
            }

            authTask = new AuthRequest(context, brandId, domain, credentials, msdk, handoverParams, appName, new AuthListener() {
                @Override
                public void onLoggedIn(@NotNull Consumer consumer) {
                    synchronized (ConsumerManager.this) {
                        // A plain login is taken when there is no cached consumer, when the cached
                        // id is null or empty, or when the new consumer is equal by consumerId.
                        // For example, cached id "a" with new id "b" leads to a swap instead.
                        if (ConsumerManager.this.consumer != null) {

                            // A different, non-empty cached consumer id means the consumer has changed
                            String cachedConsumerId = ConsumerManager.this.consumer.getConsumerId();
                            if (cachedConsumerId == null || cachedConsumerId.length() == 0 || ConsumerManager.this.consumer.equals(consumer)) {
                                handleLoggedIn(consumer);
                            } else {
                                handleConsumerSwap(consumer);
                            }
                        } else {
                            handleLoggedIn(consumer);
                        }
                    }
                }

                @Override
                public void onConsumerSwap(@NotNull Consumer oldConsumer, @NotNull Consumer newConsumer) {

                }

                @Override
                public void onAuthFailed(@NotNull AuthError error) {
                    handleAuthFailed(error);
                }
            });

            authTask.authenticate();

            // Subscribers are notified after authenticate has been called, with authState as read
            // here and the current consumer passed as both old and new.
            for (AuthSubscriber subscriber : subscribers) {
                subscriber.onAuthStateChanged(prevState, authState, consumer, consumer);
            }
        }
    }

    public final void logout() {
        synchronized (this) {
            // Only the state changes; the consumer field and its stored copy are kept.
            authState = AuthState.NOT_AUTHENTICATED;
        }
    }

    public final void markAuthenticated() {
        synchronized (this) {
            authState = AuthState.AUTHENTICATED;
        }
    }

    public final void addSubscription(@NotNull AuthSubscriber subscription) {
        synchronized (this) {
            this.subscribers.add(subscription);
        }
    }

    private void handleLoggedIn(@NotNull Consumer consumer) {
        // Logging happens before the lock is taken; the state changes below happen under it.
        Logger.INSTANCE.info("ConsumerManager", "Successfully logged in " +  Logger.INSTANCE.describe(consumer));

        synchronized (this) {
            AuthState oldConsumerState = authState;
            Consumer oldConsumer = this.consumer;

            authState = AuthState.AUTHENTICATED;
            this.consumer = consumer;

            // The store is written under the same lock as the field, so the persisted consumer
            // follows each in-memory change.
            store.saveAuthData(brandId, consumer);

            for (AuthSubscriber s : subscribers) {
                s.onAuthStateChanged(oldConsumerState, authState, oldConsumer, consumer);
            }

            for (AuthListener l : consumerListeners) {
                l.onLoggedIn(consumer);
            }

            // Clearing means a listener registered through login receives only one outcome.
            consumerListeners.clear();
        }
    }

    private void handleConsumerSwap(@NotNull Consumer newConsumer) {
        Logger.INSTANCE.info("ConsumerManager", "Encountered unexpected consumerId; performing consumer swap from " +  Logger.INSTANCE.describe(consumer) + " to " + Logger.INSTANCE.describe(newConsumer) + ".");

        synchronized (this) {
            Consumer oldConsumer = this.consumer;

            authState = AuthState.AUTHENTICATED;
            this.consumer = newConsumer;

            store.saveAuthData(brandId, newConsumer);

            for (AuthSubscriber s : subscribers) {
                // Both state arguments are the new state, so subscribers see a consumer change
                // with no state transition, whatever the state was before.
                s.onAuthStateChanged(authState, authState, oldConsumer, newConsumer);
            }

            for (AuthListener l : consumerListeners) {
                l.onConsumerSwap(oldConsumer, newConsumer);
            }

            consumerListeners.clear();
        }
    }

    private void handleAuthFailed(@NotNull AuthError error) {
        Logger.INSTANCE.warn("ConsumerManager", "Auth failed. Reason: " + error);

        synchronized (this) {
            AuthState oldConsumerState = authState;
            Consumer oldConsumer = this.consumer;

            authState = AuthState.AUTH_FAILED;
            // A failure drops the consumer both in memory and in the store for this brand, so a
            // manager later built for the brand loads none.
            this.consumer = null;

            store.saveAuthData(brandId, null);

            for (AuthSubscriber s : subscribers) {
                s.onAuthStateChanged(oldConsumerState, authState, oldConsumer, null);
            }

            for (AuthListener l : consumerListeners) {
                l.onAuthFailed(error);
            }

            consumerListeners.clear();
        }
    }
}
