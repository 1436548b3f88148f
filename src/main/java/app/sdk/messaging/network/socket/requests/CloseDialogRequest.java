/*
 * Socket request that closes one dialog with an update-conversation-field message whose
 * DialogChange entry sets the dialog's state to CLOSE with the given cause. Its response handler
 * reports to an optional callback that may be set or replaced at any time, including from another
 * thread.
 */
package app.sdk.messaging.network.socket.requests;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.network.socket.ResponseHandler;

import app.api.request.BaseRequest;
import app.api.request.JsonRequest;
import app.api.request.ServerResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Closes one dialog of a conversation. The callback gets the answer's status code; a failure's
 * message is its status code as digits (-1 when no answer came).
 */
public class CloseDialogRequest extends BaseRequest<ServerResponse, CloseDialogRequest> {
    private final String dialogId;
    private final String conversationId;
    private final String closedCause;
    /**
     * Volatile, so a callback set on one thread is seen by the socket thread that handles the
     * answer; while it is null, answers and socket closes are dropped.
     */
    private volatile ResponseCallback<Integer, Exception> callback;

    public CloseDialogRequest(String socketUrl, String dialogId, String conversationId, String closedCause) {
        super(socketUrl);
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.closedCause = closedCause;
    }

    public void setResponseCallback(ResponseCallback<Integer, Exception> callback) {
        this.callback = callback;
    }

    @Override
    protected String getName() {
        return "CloseDialogRequest";
    }

    @Override
    protected String getBody() {
        return new JsonRequest() {
            @Override
            protected String getType() {
                return "cm.UpdateConversationField";
            }

            @Override
            protected JSONObject getJsonBody() throws JSONException {
                JSONObject dialog = new JSONObject().put("dialogId", dialogId).put("state", "CLOSE").put("closedCause", closedCause);
                return new JSONObject().put("conversationId", conversationId).put("timestamp", System.currentTimeMillis())
                        .put("conversationField", new JSONArray().put(new JSONObject().put("field", "DialogChange")
                                .put("type", "UPDATE").put("dialog", dialog)));
            }
        }.toJsonString(getRequestId());
    }

    @Override
    protected ResponseHandler<ServerResponse, CloseDialogRequest> getResponseHandler() {
        return new ResponseHandler<ServerResponse, CloseDialogRequest>() {
            @Override
            public String getResponseType() {
                return null;
            }

            @Override
            protected ServerResponse parseResponse(JSONObject json) {
                return new ServerResponse(json);
            }

            @Override
            protected boolean handleResponse(ServerResponse response) {
                // The field is read once into a local, so a concurrent setResponseCallback cannot
                // make it null between the check and the call.
                ResponseCallback<Integer, Exception> current = callback;
                if (current != null) {
                    // Codes up to 201 count as success: 200 calls onSuccess(200), while 404 calls
                    // onError with the message "404".
                    if (response.statusCode <= 201) {
                        current.onSuccess(response.statusCode);
                    } else {
                        current.onError(new Exception(String.valueOf(response.statusCode)));
                    }
                }
                // Returns true for both success and failure codes, so every answer is taken as
                // handled.
                return true;
            }

            @Override
            protected void onSocketClosed() {
                // A closed socket is reported as an error whose message is "-1", the same
                // local-copy read as above.
                ResponseCallback<Integer, Exception> current = callback;
                if (current != null) {
                    current.onError(new Exception("-1"));
                }
            }
        };
    }
}
