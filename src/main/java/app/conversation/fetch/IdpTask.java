/*
 * Runs the identity step of a brand's connection, timed by TaskTimer. It either logs the consumer
 * in against an IDP endpoint or, when a consumer already exists, marks it authenticated without a
 * request. Both paths store the consumer id only if none is stored yet. Both then finish through
 * markCompleted, which flags the account's IDP step, stops the timer and reports success. Login
 * failures reach the listener as an IDP step error carrying the AuthError's reason and exception.
 */
package app.conversation.fetch;

import android.text.TextUtils;

import com.evdedex.infra.log.Logger;
import com.evdedex.infra.consumer.LpPreferences;
import com.evdedex.infra.message.Consumer;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.auth.AuthType;
import com.evdedex.infra.callback.AuthListener;
import com.evdedex.infra.model.errors.AuthError;

import app.messaging.ConnectionError;
import app.messaging.ConnectionStep;
import app.messaging.MessagingManager;
import app.messaging.accounts.AccountsController;
import app.sdk.messaging.conversation.TaskTimer;
import app.conversation.UserRepository;

import java.util.List;

public class IdpTask extends SdkTask {
    private static final String TAG = "IdpTask";
    private static final String IDP_URL = "idp";
    private static final String ASYNC_MESSAGING_ENT_URL = "asyncMessagingEnt";

    private AccountsController repository;
    private String authMode;
    private final UserRepository consumerStore;

    public IdpTask(AccountsController repository, UserRepository consumerStore, String authMode) {
        this.authMode = authMode;
        this.repository = repository;
        this.consumerStore = consumerStore;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    /**
     * Resolves the endpoint in three tiers. It takes the account's idp service URL, then the value
     * stored in LpPreferences under the idp key for this brand, then the asyncMessagingEnt URL
     * with its first "msg" replaced by "idp", so a host such as msg-1 becomes idp-1.
     */
    private String resolveIdpUrl() {
        String idpUrl = repository.getServiceUrl(brandId, IDP_URL);
        if (TextUtils.isEmpty(idpUrl)) {
            idpUrl = LpPreferences.getInstance().getString(IDP_URL, brandId, null);
        }
        if (TextUtils.isEmpty(idpUrl)) {
            idpUrl = repository.getServiceUrl(brandId, ASYNC_MESSAGING_ENT_URL).replaceFirst("msg", "idp");
        }
        return idpUrl;
    }

    /**
     * The account is flagged and the timer stopped before onSuccess fires.
     */
    private void markCompleted() {
        repository.getAccount(brandId).markIdpCompleted();
        TaskTimer.stopIdp();
        listener.onSuccess();
    }

    @Override
    public void execute() {

        Logger.INSTANCE.debug(TAG, "Running IDP task...");
        TaskTimer.startIdp();
        AuthCredentials credentials = repository.getCredentials(brandId);

        // A request is sent when getConsumer() is null, or when the credentials are not SIGN_UP and the
        // app is not in the foreground. Otherwise the step is marked complete without a request.
        if (SdkComponents.instance.getConsumerManager().getConsumer() == null
                || (!(credentials.getAuthType() == AuthType.SIGN_UP) && !MessagingManager.getInstance().getSdk().isInForeground())) {

            List<String> serverList = repository.getCertificatePinningKeys(brandId);
            String appId = repository.getAccount(brandId).getAppId();

            // The pinning keys and the account's appId are sent with the credentials. The outcome
            // arrives only through the AuthListener below, so execute() returns before the step
            // ends.
            SdkComponents.instance.getConsumerManager().login(credentials, resolveIdpUrl(), authMode, serverList, appId, new AuthListener() {
                @Override
                public void onLoggedIn(Consumer consumer) {
                    Logger.INSTANCE.debug(TAG, "onAuthSuccess: Consumer: " + Logger.INSTANCE.mask(consumer));
                    consumerStore.setConsumerIdIfAbsent(brandId, consumer.getConsumerId());
                    markCompleted();
                }

                @Override
                public void onConsumerSwap(Consumer oldConsumer, Consumer newConsumer) {
                    // On a swap, the session is cleared from the old consumer id to the new one
                    // before the new id is stored.
                    syncConsumerIdentity(oldConsumer, newConsumer);
                    consumerStore.setConsumerIdIfAbsent(brandId, newConsumer.getConsumerId());
                    markCompleted();
                }

                @Override
                public void onAuthFailed(AuthError error) {
                    if (error != null) {
                        Logger.INSTANCE.debug(TAG, "onAuthFailed: error: " + error.toString());
                        listener.onFailureDetailed(ConnectionStep.IDP, ConnectionError.IDP, error.getReason(), error.getException());
                    }
                }
            });

        } else {
            // Here getConsumer() is non-null, since a null consumer would have taken the login
            // branch.
            SdkComponents.instance.getConsumerManager().markAuthenticated();
            consumerStore.setConsumerIdIfAbsent(brandId, SdkComponents.instance.getConsumerManager().getConsumer().getConsumerId());
            markCompleted();
            Logger.INSTANCE.debug(TAG, "Not send Idp request -> mark IdpTask completed");
        }
    }

    private void syncConsumerIdentity(Consumer oldConsumer, Consumer newConsumer) {
        String newConsumerId = newConsumer.getConsumerId();
        String oldConsumerId = oldConsumer.getConsumerId();
        MessagingManager.getInstance().getSdk().clearSession(brandId, oldConsumerId, newConsumerId);
    }

}
