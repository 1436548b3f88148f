package app.conversation.fetch;

import com.evdedex.infra.e0.c;
import com.evdedex.infra.f_2;
import com.evdedex.infra.h_2;
import com.evdedex.infra.auth.g_2;
import com.evdedex.infra.utils.n;

import app.messaging.ConnectionError;
import app.messaging.ConnectionStep;
import app.sdk.messaging.connection.BrandRepository;
import app.sdk.messaging.conversation.TaskTimer;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Fetches the AutoMessages feature flag for the brand. The response can ask for retries.
 */
public class LptagTask extends SdkTask {

    private static final String TAG = "LptagTask";

    private g_2 lptagRequest;
    private final BrandRepository controller;
    private int retryCount;
    private n retryHandler;

    public LptagTask(BrandRepository controller) {
        this.lptagRequest = null;
        this.controller = controller;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    public void execute() {

        c.e.b(TAG, "Running LPTag task...");
        TaskTimer.startLptag();
        // A fresh handler and a zeroed counter on every run, so a rerun gets the full retry budget
        // again.
        retryHandler = new n("Lptag");
        retryCount = 0;

        List<String> serverList = controller.getServerList(brandId);
        String accountId = h_2.instance.r().a();

        lptagRequest = new g_2(accountId, brandId, serverList, new f_2<com.evdedex.infra.h0.c, Exception>() {
            @Override
            public void a(com.evdedex.infra.h0.c streamState) {
                if (streamState != null) {
                    // A positive a() asks for retries. For example, with a() = 2 there is the
                    // first request plus two retries, each scheduled after streamState.b(). Once
                    // the retries are used up, success is reported with the feature flag
                    // unchanged.
                    if (streamState.a() > 0) {
                        if (retryCount < streamState.a()) {
                            c.e.b(TAG, "onSuccess: Need retry. MaxRetries = " + streamState.a() + ", current retry = " + retryCount + ", RetryTimeout = " + streamState.b());
                            retryCount++;
                            retryHandler.j(() -> retryRequest(), streamState.b());
                            return;
                        } else {
                            c.e.b(TAG, "Done all retries but still didn't get reply. AutoMessages is off. Return success");
                        }
                    } else {
                        controller.getFeatures(brandId).setAutoMessagesEnabled(streamState.c());
                        c.e.b(TAG, "onSuccess: Got AutoMessages feature: " + streamState.c());
                        TaskTimer.stopLptag();
                    }
                } else {
                    c.e.b(TAG, "onSuccess: No AutoMessages feature received from LPTag");
                    TaskTimer.stopLptag();
                }

                listener.onSuccess();
            }

            @Override
            public void b(Exception e) {
                TaskTimer.stopLptag();

                // Certificate verification failures are reported as INVALID_CERTIFICATE. Every
                // other error is reported as a CSDS failure.
                if (e instanceof SSLPeerUnverifiedException) {
                    listener.onFailure(ConnectionStep.INVALID_CERTIFICATE, ConnectionError.INVALID_CERTIFICATE, e);
                } else {
                    listener.onFailure(ConnectionStep.CSDS, ConnectionError.CSDS, e);
                }
            }

            private void retryRequest() {
                lptagRequest.execute();
            }
        });

        lptagRequest.execute();
    }

}
