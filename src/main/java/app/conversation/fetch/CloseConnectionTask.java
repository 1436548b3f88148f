/*
 * Closes the brand's socket as a connection step and reports the outcome to the listener. execute
 * looks up the socket by the brand's connection URL. If the socket is open or in transition,
 * execute registers a one-off state listener and then asks SocketManager to close the socket. That
 * state listener later reports success or failure. Any other current state counts as nothing to
 * close and succeeds at once. brandId and listener must be set before execute runs.
 */
package app.conversation.fetch;

import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.network.socket.SocketState;
import com.evdedex.infra.network.socket.SocketStateListener;

import app.messaging.ConnectionError;
import app.messaging.ConnectionStep;
import app.messaging.accounts.AccountsController;
import app.messaging.model.ConnectionStepTracker;

public class CloseConnectionTask extends SdkTask {

    private static final String TAG = "CloseConnectionTask";

    private AccountsController accountsController;

    public CloseConnectionTask(final AccountsController accountsController) {
        this.accountsController = accountsController;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    public void execute() {

        Logger.INSTANCE.debug(TAG, "Running close socket task...");

        ConnectionStepTracker.closeConnectionStarted();

        // The connection URL serves as the socket id for every SocketManager call below.
        final String socketId = accountsController.getConnectionUrl(brandId);

        final SocketState state = SocketManager.getInstance().getState(socketId);

        Logger.INSTANCE.info(TAG, "Current socket state: " + state);

        switch (state) {
            case CONNECTING:
            case CLOSING:
            case OPEN:

                // The state listener is registered before close so that the ERROR or CLOSED
                // transition it waits for cannot be missed.
                closeSocket(socketId);

                SocketManager.getInstance().close(socketId);

                break;
            // Any other state is treated as nothing to close, so the step succeeds without waiting
            // for a socket event.
            default:
                listener.onSuccess();
        }
    }

    private void closeSocket(final String socketId) {
        SocketManager.getInstance().addStateListener(socketId, new SocketStateListener() {

            @Override
            public void onStateChanged(SocketState state) {

                Logger.INSTANCE.info(TAG, "new socket state:" + state.name());

                // Only ERROR or CLOSED count as closed. CLOSING waits for them; any other state
                // reported to the callback fails the step.
                switch (state) {
                    case CLOSING:
                        break;
                    case ERROR:
                    case CLOSED:

                        // The listener unregisters itself so that a later state change cannot
                        // report this step a second time.
                        SocketManager.getInstance().removeStateListener(socketId, this);

                        ConnectionStepTracker.closeConnectionFinished();

                        listener.onSuccess();
                        break;
                    default:

                        SocketManager.getInstance().removeStateListener(socketId, this);

                        listener.onFailure(ConnectionStep.CLOSING_SOCKET,
                                ConnectionError.SOCKET, new Exception("Failed to close socket. Current status: " + state.name()));
                }
            }
        });
    }
}
