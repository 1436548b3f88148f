/*
 * Sends an UploadTokenRequest over the socket and relays its outcome to the callback given at
 * construction.
 */
package app.conversation.command;

import com.evdedex.infra.RequestTask;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.network.socket.SocketManager;

import app.sdk.api.network.UploadTokenRequest;

public class SendUploadTokenCommand implements RequestTask
{

    private ResponseCallback<Object, Throwable> callback;
    private String method;
    private String url;
    private String token;
    private String body;

    /**
     * Arguments arrive as url, body, method, token, but UploadTokenRequest takes url, method,
     * body, token; execute reorders them.
     */
    public SendUploadTokenCommand(String url, String body, String method, String token, ResponseCallback<Object, Throwable> callback)
    {
        this.url = url;
        this.method = method;
        this.body = body;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void execute()
    {
        UploadTokenRequest request = new UploadTokenRequest(url, method, body, token);
        request.setResponseCallback(new ResponseCallback<Object, Throwable>()
        {
            @Override
            public void onSuccess(Object object)
            {
                // The caller hears of success before the value is logged; on error, the warning is
                // logged first.
                callback.onSuccess(object);
                Logger.INSTANCE.debug("SendGenUploadTokenCmd", "onSuccess with value: " + object);
            }

            @Override
            public void onError(final Throwable e)
            {
                Logger.INSTANCE.warn("SendGenUploadTokenCmd", "an error in parsing", e);
                callback.onError(e);
            }
        });
        SocketManager.getInstance().send(request);
    }
}
