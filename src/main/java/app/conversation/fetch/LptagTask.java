/*
 * Fetches a brand's auto-messages feature flag with an LptagRequest and stores it on the account.
 * The callback may re-run the same request on a delayed thread, counting attempts in retryCount.
 * Each execute() resets that counter and creates a new DelayedTaskThread, so retry state does not
 * carry over between runs. Success is reported whether or not a flag arrived; only request errors
 * fail the step.
 */
package app.conversation.fetch;

import com.evdedex.infra.log.Logger;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.auth.LptagRequest;
import com.evdedex.infra.utils.DelayedTaskThread;
import com.evdedex.infra.message.StreamState;

import app.messaging.ConnectionError;
import app.messaging.ConnectionStep;
import app.messaging.accounts.AccountsController;
import app.sdk.messaging.conversation.TaskTimer;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

public class LptagTask extends SdkTask {

    private static final String TAG = "LptagTask";

    private LptagRequest lptagRequest;
    private final AccountsController controller;
    private int retryCount;
    private DelayedTaskThread retryHandler;

    public LptagTask(AccountsController controller) {
        this.lptagRequest = null;
        this.controller = controller;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    public void execute() {

        Logger.INSTANCE.debug(TAG, "Running LPTag task...");
        TaskTimer.startLptag();
        retryHandler = new DelayedTaskThread("Lptag");
        retryCount = 0;

        List<String> serverList = controller.getCertificatePinningKeys(brandId);
        String accountId = SdkComponents.instance.getInitRequest().getUrl();

        lptagRequest = new LptagRequest(accountId, brandId, serverList, new ResponseCallback<StreamState, Exception>() {
            @Override
            public void onSuccess(StreamState streamState) {
                // A null StreamState still ends in success and leaves the account's flag as it
                // was.
                if (streamState != null) {
                    // A positive getMessageCount() asks for retries. For example, with 2 there is the
                    // first request plus two retries, each scheduled after streamState.getSequence(). Once
                    // the retries are used up, success is reported with the feature flag
                    // unchanged.
                    if (streamState.getMessageCount() > 0) {
                        if (retryCount < streamState.getMessageCount()) {
                            Logger.INSTANCE.debug(TAG, "onSuccess: Need retry. MaxRetries = " + streamState.getMessageCount() + ", current retry = " + retryCount + ", RetryTimeout = " + streamState.getSequence());
                            retryCount++;
                            // The task stops here without calling the listener. The delayed
                            // retryRequest re-executes the same lptagRequest, whose answer comes
                            // back into this onSuccess with retryCount already raised.
                            retryHandler.postDelayed(() -> retryRequest(), streamState.getSequence());
                            return;
                        } else {
                            Logger.INSTANCE.debug(TAG, "Done all retries but still didn't get reply. AutoMessages is off. Return success");
                            TaskTimer.stopLptag();
                        }
                    } else {
                        // Only this branch, where getMessageCount() is zero or less, writes the
                        // flag to the account.
                        controller.getAccount(brandId).setAutoMessagesEnabled(streamState.isFlag());
                        Logger.INSTANCE.debug(TAG, "onSuccess: Got AutoMessages feature: " + streamState.isFlag());
                        TaskTimer.stopLptag();
                    }
                } else {
                    Logger.INSTANCE.debug(TAG, "onSuccess: No AutoMessages feature received from LPTag");
                    TaskTimer.stopLptag();
                }

                listener.onSuccess();
            }

            @Override
            public void onError(Exception e) {
                TaskTimer.stopLptag();

                // A certificate-pinning mismatch is reported as its own INVALID_CERTIFICATE step;
                // any other error is reported under the CSDS step.
                if (e instanceof SSLPeerUnverifiedException) {
                    listener.onFailure(ConnectionStep.INVALID_CERTIFICATE, ConnectionError.INVALID_CERTIFICATE, e);
                } else {
                    listener.onFailure(ConnectionStep.CSDS, ConnectionError.CSDS, e);
                }
            }

            // Reads the lptagRequest field when the delay fires; by then the field holds the
            // request built in execute().
            private void retryRequest() {
                lptagRequest.execute();
            }
        });

        lptagRequest.execute();
    }

}
