/*
 * Socket request carrying an image as a data URL with its pixel width and height. The body is an
 * "ms.UploadFile" JSON message built when getBody is called, stamped with this request's id.
 */
package app.sdk.messaging.network.socket.request;

import app.api.request.BaseRequest;
import app.api.request.JsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads an image (a data URL with its size), such as the picture answering a survey.
 */
public class UploadFileRequest extends BaseRequest<Object, UploadFileRequest> {
    private final String dataUrl;
    private final int width;
    private final int height;

    public UploadFileRequest(String socketUrl, String dataUrl, int width, int height) {
        super(socketUrl);
        this.dataUrl = dataUrl;
        this.width = width;
        this.height = height;
    }

    @Override
    protected String getName() {
        return "UploadFileRequest";
    }

    @Override
    protected String getBody() {
        // The anonymous JsonRequest reads the final fields, so the body always carries the values
        // given to the constructor.
        return new JsonRequest() {
            @Override
            protected String getType() {
                return "ms.UploadFile";
            }

            @Override
            protected JSONObject getJsonBody() throws JSONException {
                return new JSONObject().put("dataUrl", dataUrl).put("width", width).put("height", height);
            }
        }.toJsonString(getRequestId());
    }
}
