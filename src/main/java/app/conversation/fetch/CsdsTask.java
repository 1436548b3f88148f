/*
 * Runs the CSDS lookup for the brand as a connection step. The constructor picks the CSDS host
 * from a string resource. execute sends the request with the brand's certificate pinning keys and
 * then hands the returned map to the accounts controller. A certificate pinning failure fails the
 * step as INVALID_CERTIFICATE, and any other error fails it as CSDS.
 */
package app.conversation.fetch;

import android.content.Context;

import com.evdedex.infra.log.Logger;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.auth.CsdsRequest;

import app.messaging.ConnectionError;
import app.messaging.ConnectionStep;
import app.messaging.accounts.AccountsController;
import app.messaging.model.ConnectionStepTracker;

import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

public final class CsdsTask extends SdkTask {

    private static final String TAG = "CsdsTask";

    private String csdsUrl;
    private final AccountsController accountsController;

    public CsdsTask(final Context context, final AccountsController accountsController, final String brandId) {
        // Brand ids starting with "qa" or "le" use the QA domain resource, and all others use the
        // default one. The constructor argument is used only here; execute reads the brandId field
        // set through setBrandId.
        this.csdsUrl = brandId.startsWith("qa") || brandId.startsWith("le") ?
                context.getResources().getString(com.evdedex.infra.R.string.csds_domain_qa) :
                context.getResources().getString(com.evdedex.infra.R.string.csds_domain);
        this.accountsController = accountsController;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    public void execute() {

        Logger.INSTANCE.debug(TAG, "Running CSDS task...");

        ConnectionStepTracker.csdsStarted();

        List<String> certificatePinningKeys = accountsController.getCertificatePinningKeys(brandId);
        new CsdsRequest(csdsUrl, brandId, certificatePinningKeys, new ResponseCallback<HashMap<String, String>, Exception>() {

            @Override
            public void onSuccess(HashMap<String, String> model) {
                // A changed CSDS value fails the task
                if (accountsController.updateCsdsDomains(brandId, model)) {
                    Logger.INSTANCE.debug(TAG, "onSuccess: One of the CSDS values had changed. Return error");

                    // csdsFinished is recorded on both outcomes, so the tracker sees the step
                    // finish even when changed values end it as a failure.
                    ConnectionStepTracker.csdsFinished();

                    TaskListener listener = CsdsTask.this.listener;
                    listener.onFailure(ConnectionStep.CSDS, ConnectionError.CSDS, new Exception("New CSDS values were set."));
                } else {
                    ConnectionStepTracker.csdsFinished();

                    listener.onSuccess();
                }
            }

            @Override
            public void onError(Exception error) {
                if (error instanceof SSLPeerUnverifiedException) {
                    listener.onFailure(ConnectionStep.INVALID_CERTIFICATE, ConnectionError.INVALID_CERTIFICATE, error);
                } else {
                    listener.onFailure(ConnectionStep.CSDS, ConnectionError.CSDS, error);
                }
            }
        }).execute();
    }
}
