/*
 * Socket request that asks the server for an upload token for a form invitation. getBody wraps
 * dialogId, brandId and invitationId in an "ms.GenerateUploadToken" message tagged with the
 * request id. The handler parses the reply into a FormResponse and passes either it or an error to
 * the callback set with setResponseCallback. The callback can be set or replaced from another
 * thread, which is why it is volatile and read once per use.
 */
package app.sdk.api.network;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.network.socket.ResponseHandler;

import app.api.request.BaseRequest;
import app.api.request.JsonRequest;
import app.core.api.network.response.token.FormResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the token of a secure form the agent invited the consumer to: the answer is a
 * FormResponse (submission id and form URL).
 */
public class UploadTokenRequest extends BaseRequest<FormResponse, UploadTokenRequest> {
    private final String dialogId;
    private final String brandId;
    private final String invitationId;
    private volatile ResponseCallback<Object, Throwable> callback;

    public UploadTokenRequest(String socketUrl, String dialogId, String brandId, String invitationId) {
        super(socketUrl);
        this.dialogId = dialogId;
        this.brandId = brandId;
        this.invitationId = invitationId;
    }

    public void setResponseCallback(ResponseCallback<Object, Throwable> callback) {
        this.callback = callback;
    }

    @Override
    protected String getName() {
        return "UploadTokenRequest";
    }

    @Override
    protected String getBody() {
        return new JsonRequest() {
            @Override
            protected String getType() {
                return "ms.GenerateUploadToken";
            }

            @Override
            protected JSONObject getJsonBody() throws JSONException {
                return new JSONObject().put("dialogId", dialogId).put("brandId", brandId).put("invitationId", invitationId);
            }
        }.toJsonString(getRequestId());
    }

    @Override
    protected ResponseHandler<FormResponse, UploadTokenRequest> getResponseHandler() {
        return new ResponseHandler<FormResponse, UploadTokenRequest>() {
            // Written by parseResponse and read by handleResponse, so it depends on the parse
            // running first for the same reply.
            private int statusCode;

            @Override
            public String getResponseType() {
                return null;
            }

            @Override
            protected FormResponse parseResponse(JSONObject json) {
                // A reply without a "code" field counts as 200. A reply without a "body" field
                // passes null to FormResponse.
                statusCode = json.optInt("code", 200);
                return new FormResponse(json.optJSONObject("body"));
            }

            @Override
            protected boolean handleResponse(FormResponse response) {
                // The callback is read once, so a concurrent setResponseCallback cannot change it
                // between the null check and the call. With no callback set, the answer is
                // dropped.
                ResponseCallback<Object, Throwable> current = callback;
                if (current != null) {
                    // Any code up to 201 succeeds, including codes below 200. A code of 202 or
                    // more, for example 404, goes to onError as "response code: 404".
                    if (statusCode <= 201) {
                        current.onSuccess(response);
                    } else {
                        current.onError(new Exception("response code: " + statusCode));
                    }
                }
                return true;
            }

            @Override
            protected void onSocketClosed() {
                // A socket that closes before any reply still reaches the callback, as an error.
                ResponseCallback<Object, Throwable> current = callback;
                if (current != null) {
                    current.onError(new Exception("socket closed before the answer"));
                }
            }
        };
    }
}
