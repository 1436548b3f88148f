/*
 * Uploads a user profile and, only on a confirmed success, saves it locally. getBody wraps the
 * profile in a UserProfileRequest; the handler logs the response body and checks for exactly
 * status 200, in which case it stamps the profile with the user id as its brand id and hands it to
 * the repository. Any other status, 201 included, leaves the local store unchanged. The profile
 * object passed to the constructor is the one modified and saved on success.
 */
package app.conversation.request;

import app.conversation.UserDetails;
import app.conversation.UserRepository;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.socket.ResponseHandler;
import app.api.request.BaseRequest;
import app.api.request.ServerResponse;
import app.api.request.UserProfileRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUsersProfileRequest extends BaseRequest<ServerResponse, SetUsersProfileRequest> {

    private static final String TAG = "SetUsersProfileRequest";

    private final UserDetails profile;
    private final String userId;
    private final UserRepository repository;

    public SetUsersProfileRequest(UserRepository repository, String baseUrl, String userId, UserDetails profile) {
        super(baseUrl);
        this.userId = userId;
        this.profile = profile;
        this.repository = repository;
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    protected String getBody() {
        return new UserProfileRequest(profile).toJsonString(getRequestId());
    }

    @Override
    protected ResponseHandler<ServerResponse, SetUsersProfileRequest> getResponseHandler() {
        return new ResponseHandler<ServerResponse, SetUsersProfileRequest>(){
            @Override
            public String getResponseType() {
                return "StringResponse";
            }

            @Override
            protected ServerResponse parseResponse(JSONObject jsonObject) throws JSONException {
                return new ServerResponse(jsonObject);
            }

            @Override
            protected boolean handleResponse(ServerResponse response) {
                Logger.INSTANCE.debug(TAG, "Received response: " + Logger.INSTANCE.formatJson(response.getBody()));
                
                if (response.statusCode == 200) {
                    // The brand id is set before saving so the stored record carries it.
                    profile.setBrandId(userId);
                    repository.saveUserProfile(profile);
                } else {
                    Logger.INSTANCE.warn(TAG, "Received response code other than 200 (" + response.statusCode + "). Did not update DB");
                }
                // true is returned whether or not the profile was saved.
                return true;
            }
        };
    }
}
