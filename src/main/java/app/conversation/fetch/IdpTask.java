package app.conversation.fetch;

import android.text.TextUtils;

import com.evdedex.infra.e0.c;
import com.evdedex.infra.consumer.b;
import com.evdedex.infra.message.a;
import com.evdedex.infra.h_2;

import app.messaging.ConnectionError;
import app.messaging.ConnectionStep;
import app.messaging.MessagingManager;
import app.sdk.messaging.connection.BrandRepository;
import app.sdk.messaging.conversation.TaskTimer;
import app.conversation.UserRepository;

import java.util.List;

/**
 * Authenticates the consumer for the brand against the IDP, then marks IDP as completed in the
 * brand settings.
 */
public class IdpTask extends SdkTask {
    private static final String TAG = "IdpTask";
    private static final String IDP_URL = "idp";
    private static final String ASYNC_MESSAGING_ENT_URL = "asyncMessagingEnt";

    private BrandRepository repository;
    private String authMode;
    private final UserRepository consumerStore;

    public IdpTask(BrandRepository repository, UserRepository consumerStore, String authMode) {
        this.authMode = authMode;
        this.repository = repository;
        this.consumerStore = consumerStore;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    /**
     * Lookup order is the brand setting, then the stored preference, then the asyncMessagingEnt
     * URL with its first "msg" replaced. For example, "msg.example.net" becomes "idp.example.net".
     */
    private String resolveIdpUrl() {
        String idpUrl = repository.getSetting(brandId, IDP_URL);
        if (TextUtils.isEmpty(idpUrl)) {
            idpUrl = b.d().g(IDP_URL, brandId, null);
        }
        if (TextUtils.isEmpty(idpUrl)) {
            idpUrl = repository.getSetting(brandId, ASYNC_MESSAGING_ENT_URL).replaceFirst("msg", "idp");
        }
        return idpUrl;
    }

    private void markCompleted() {
        repository.getBrandSettings(brandId).markIdpCompleted();
        TaskTimer.stopIdp();
        listener.onSuccess();
    }

    @Override
    public void execute() {

        c.e.b(TAG, "Running IDP task...");
        TaskTimer.startIdp();
        com.evdedex.infra.w.a credentials = repository.getCredentials(brandId);

        // A request is sent when l().e() is null, or when the credentials are not SIGN_UP and the
        // app is not in the foreground. Otherwise the step is marked complete without a request.
        if (h_2.instance.l().e() == null
                || (!(credentials.d() == com.evdedex.infra.w.b.SIGN_UP) && !MessagingManager.getInstance().getSdk().isInForeground())) {

            List<String> serverList = repository.getServerList(brandId);
            String appId = repository.getBrandSettings(brandId).getAppId();

            h_2.instance.l().k(credentials, resolveIdpUrl(), authMode, serverList, appId, new com.evdedex.infra.x.a() {
                @Override
                public void a(a consumer) {
                    c.e.b(TAG, "onAuthSuccess: Consumer: " + c.e.m(consumer));
                    consumerStore.setConsumerIdIfAbsent(brandId, consumer.b());
                    markCompleted();
                }

                // The consumer changed, so the old consumer's session is cleared before the new id
                // is stored.
                @Override
                public void b(a oldConsumer, a newConsumer) {
                    syncConsumerIdentity(oldConsumer, newConsumer);
                    consumerStore.setConsumerIdIfAbsent(brandId, newConsumer.b());
                    markCompleted();
                }

                @Override
                public void c(com.evdedex.infra.h0.h.a error) {
                    // A null error reports nothing to the listener.
                    if (error != null) {
                        c.e.b(TAG, "onAuthFailed: error: " + error.toString());
                        listener.onFailureDetailed(ConnectionStep.IDP, ConnectionError.IDP, error.b(), error.a());
                    }
                }
            });

        } else {
            // markCompleted() stops the IDP timer and reports success.
            h_2.instance.l().m();
            markCompleted();
            c.e.b(TAG, "Not send Idp request -> mark IdpTask completed");
        }
    }

    private void syncConsumerIdentity(a oldConsumer, a newConsumer) {
        String newConsumerId = newConsumer.b();
        String oldConsumerId = oldConsumer.b();
        MessagingManager.getInstance().getSdk().clearSession(brandId, oldConsumerId, newConsumerId);
    }

}
