/*
 * Wraps a socket request whose type and body the caller chooses. It serializes them through
 * JsonRequest, tagged with this request's id. The body object of the reply becomes a
 * TemporaryFileUrl, which is passed to the caller's callback.
 */
package app.conversation.request;

import com.evdedex.infra.network.socket.SocketRequestCallback;
import com.evdedex.infra.network.socket.ResponseHandler;

import app.api.request.BaseRequest;
import app.api.request.JsonRequest;
import app.conversation.data.FileUrlCallback;
import app.conversation.data.TemporaryFileUrl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the messaging server for a temporary URL of the file service: to upload a new file
 * (ms.GenerateURLForUploadFile with the file's size and type) or to download a stored one
 * (ms.GenerateURLForDownloadFile with its relative path). A refused, lost or unanswered request
 * reaches the callback's onError.
 */
public class FileUrlRequest extends BaseRequest<TemporaryFileUrl, FileUrlRequest> {
    private final String type;
    private final JSONObject body;

    public FileUrlRequest(String socketUrl, String type, JSONObject body, FileUrlCallback callback) {
        super(socketUrl);
        this.type = type;
        this.body = body;
        // Both outcomes go to the FileUrlCallback. A failure reports only the request type, for
        // example "ms.GenerateURLForDownloadFile failed".
        setCallback(new SocketRequestCallback<TemporaryFileUrl>() {
            @Override
            public void onResponse(TemporaryFileUrl temporaryUrl) {
                callback.onFileUrl(temporaryUrl);
            }

            @Override
            public void onFailure() {
                callback.onError(type + " failed");
            }
        });
    }

    @Override
    protected String getName() {
        return "FileUrlRequest";
    }

    @Override
    protected String getBody() {
        // The anonymous JsonRequest supplies the type and body given at construction. The request
        // id is added when the request is serialized, so the reply can be matched to this request.
        return new JsonRequest() {
            @Override
            protected String getType() {
                return type;
            }

            @Override
            protected JSONObject getJsonBody() {
                return body;
            }
        }.toJsonString(getRequestId());
    }

    @Override
    protected ResponseHandler<TemporaryFileUrl, FileUrlRequest> getResponseHandler() {
        return new ResponseHandler<TemporaryFileUrl, FileUrlRequest>() {
            @Override
            public String getResponseType() {
                return null;
            }

            @Override
            protected TemporaryFileUrl parseResponse(JSONObject json) throws JSONException {
                // A reply without a body object passes null to TemporaryFileUrl, since
                // optJSONObject gives null for a missing key.
                return new TemporaryFileUrl(json.optJSONObject("body"));
            }

            @Override
            protected boolean handleResponse(TemporaryFileUrl response) {
                // Every parsed reply counts as handled; its content is not checked here.
                return true;
            }
        };
    }
}
