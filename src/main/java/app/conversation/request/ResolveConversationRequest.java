/*
 * Sends a request that moves one conversation to the CLOSE state and reports the outcome to an
 * optional callback. The body is a ConversationUpdateRequest stamped with the current time when
 * getBody runs, and the response handler splits results at status 201: higher codes reach onError,
 * others reach onSuccess with the response body. The listener is read only when the response
 * arrives, so setListener must be called before then for the result to be delivered.
 */
package app.conversation.request;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.socket.ResponseHandler;
import app.api.request.BaseRequest;
import app.api.request.ConversationUpdateRequest;
import app.api.request.ServerResponse;
import app.conversation.data.types.ConversationState;

import org.json.JSONException;
import org.json.JSONObject;

public class ResolveConversationRequest extends BaseRequest<ServerResponse, ResolveConversationRequest> {

    private static final String TAG = "ResolveConversationRequest";

    private String conversationId;

    /**
     * Optional; while it is null, results are only logged.
     */
    private ResponseCallback<String, Throwable> listener;

    public ResolveConversationRequest(String url, String conversationId) {
        super(url);
        this.conversationId = conversationId;
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    protected String getBody() {
        // The timestamp is taken each time the body is built, not when the request was
        // constructed.
        return new ConversationUpdateRequest(conversationId, ConversationUpdateRequest.currentTimestamp(), ConversationState.CLOSE).toJsonString(getRequestId());
    }

    @Override
    protected ResponseHandler<ServerResponse, ResolveConversationRequest> getResponseHandler() {
        return new ResponseHandler<ServerResponse, ResolveConversationRequest>(){
            @Override
            public String getResponseType() {
                return null;
            }

            @Override
            protected ServerResponse parseResponse(JSONObject jsonObject) throws JSONException {
                return new ServerResponse(jsonObject);
            }

            @Override
            protected boolean handleResponse(ServerResponse response) {
                // Codes up to 201 count as success, so both 200 and 201 reach onSuccess.
                if (response.statusCode > 201) {
                    Logger.INSTANCE.warn(TAG, "Received bad response (" + response.statusCode + ").");
                    if (listener != null) {
                        listener.onError(new Exception("Failed to resolve conversation, response: " 
                                + response));
                    }
                } else {
                    if (listener != null) {
                        listener.onSuccess(response.getBody());
                    }
                }

                // Logged for both outcomes, and true is returned regardless of status.
                Logger.INSTANCE.debug(TAG, "Got resolve conversation response: " + response);
                return true;
            }
        };
    }

    public void setListener(ResponseCallback<String, Throwable> listener) {
        this.listener = listener;
    }
}
