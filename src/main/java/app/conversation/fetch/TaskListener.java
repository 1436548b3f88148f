/*
 * Receives the outcome of a connection step: success, failure with its step and error, or failure
 * with an auth reason, plus connection state changes.
 */
package app.conversation.fetch;

import com.evdedex.infra.model.types.AuthFailureReason;

import app.messaging.ConnectionError;
import app.messaging.ConnectionStep;

public interface TaskListener {

    void onStateChanged(boolean connected);

    void onSuccess();

    void onFailure(ConnectionStep connectionStep, ConnectionError connectionError, Exception e);

    void onFailureDetailed(ConnectionStep connectionStep, ConnectionError connectionError, AuthFailureReason connectionState,
                           Exception e);
}
