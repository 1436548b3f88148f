/*
 * Makes sure a brand using unauthenticated access has a connector id before connecting; other auth
 * types succeed at once. For UnAuth, the connector id comes from the monitoring client's settings
 * endpoint or from the stored account. Only when both are missing does the task fetch an
 * engagement through the monitoring SDK and store the returned connector id on the account. An
 * uninitialized monitoring SDK or a failed fetch fails the step as IDP.
 */
package app.conversation.fetch;

import android.text.TextUtils;

import com.evdedex.infra.log.Logger;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.auth.AuthType;
import com.evdedex.infra.errors.ErrorCode;

import app.messaging.ConnectionError;
import app.messaging.ConnectionStep;
import app.messaging.accounts.AccountsController;
import app.monitoring.MonitoringSdk;
import app.monitoring.callbacks.EngagementCallback;
import app.monitoring.callbacks.EngagementError;
import app.monitoring.identity.MonitoringIdentity;
import app.monitoring.settings.MonitoringSettings;

import java.util.Collections;

public class UnAuthGetEngagementTask extends SdkTask {

    private static final String TAG = "UnAuthGetEngagementTask";
    private AccountsController accountsController;

    public UnAuthGetEngagementTask(final AccountsController accountsController) {
        this.accountsController = accountsController;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    public void execute() {

        AuthCredentials credentials = accountsController.getCredentials(brandId);
        Logger.INSTANCE.debug(TAG, "Running GetEngagement task, relevant only if auth type is UnAuth. current type: " + credentials.getAuthType());
        if (credentials.getAuthType() != AuthType.UN_AUTH) {
            listener.onSuccess();
            return;
        }

        MonitoringSdk monitoringSdk = MonitoringSdk.INSTANCE;
        if (monitoringSdk.isInitialized()) {
            // Check if connector id already exists
            if (!isConnectorIdMissing()) {
                Logger.INSTANCE.debug(TAG, "Type is UnAuth and we already have connector id");
                listener.onSuccess();
                return;
            }

            monitoringSdk.fetchEngagement(SdkComponents.instance.getApplicationContext(), Collections.singletonList(new MonitoringIdentity()), null, new EngagementCallback() {

                @Override
                public void onSuccess(Object connectorId) {
                    // The connector id is stored through String.valueOf, so a null result would be
                    // stored as the text "null".
                    accountsController.getAccount(brandId).setConnectorId(String.valueOf(connectorId));
                    listener.onSuccess();
                }

                @Override
                public void onError(EngagementError error, Exception exception) {
                    listener.onFailure(ConnectionStep.IDP, ConnectionError.IDP, exception);
                }
            });

        } else {
            Exception exception = new Exception(brandId + ": UnAuth flow, monitoring isn't initialized. Are you missing 'app install id' in EvdeDex.init? ");
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_000000D8, "MonitoringFactory is not initialized.", exception);
            listener.onFailure(ConnectionStep.IDP, ConnectionError.IDP, exception);
        }
    }

    /**
     * Returns whether a connector id is still needed, with a side effect. A non-null endpoint in
     * the monitoring settings is written to the account as its connector id, replacing any stored
     * one, and counts as present. With no endpoint, an empty or null stored connector id counts as
     * missing.
     */
    private boolean isConnectorIdMissing() {
        // Retrieve settings and check if endpoint is present (i.e. connector id)
        MonitoringSettings monitoringSettings = MonitoringSdk.INSTANCE.getClient().getSettings();
        String endpoint = monitoringSettings != null ? monitoringSettings.getEndpoint() : null;
        if (endpoint == null) {
            // Fall back to the stored connector id
            return TextUtils.isEmpty(accountsController.getAccount(brandId).getConnectorId());
        } else {
            // Store the endpoint as the connector id
            accountsController.getAccount(brandId).setConnectorId(endpoint);
            return false;
        }
    }
}
