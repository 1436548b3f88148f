/*
 * Asks over the socket for one user's profile and turns the answer into UserDetails. getBody sends
 * only the user id, as userprofile.GetUserProfile. The response handler waits for
 * userprofile.GetUserProfileResponse, parses its body and reports whether a profile came back. The
 * user type is never sent: it is kept here and stamped on the parsed result, together with the
 * requested id.
 */
package app.sdk.messaging.network.socket.requests;

import com.evdedex.infra.network.socket.ResponseHandler;

import app.api.request.BaseRequest;
import app.api.request.JsonRequest;
import app.conversation.UserDetails;
import app.sdk.api.model.types.user.UserType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for a user's profile (an agent's name and avatar); the answer is the profile as
 * UserDetails, null when the server has none.
 */
public class GetUserProfileRequest extends BaseRequest<UserDetails, GetUserProfileRequest> {
    private final String userId;
    private final UserType userType;

    public GetUserProfileRequest(String socketUrl, String userId, UserType userType) {
        super(socketUrl);
        this.userId = userId;
        this.userType = userType;
    }

    @Override
    protected String getName() {
        return "GetUserProfileRequest";
    }

    @Override
    protected String getBody() {
        return new JsonRequest() {
            @Override
            protected String getType() {
                return "userprofile.GetUserProfile";
            }

            @Override
            protected JSONObject getJsonBody() throws JSONException {
                return new JSONObject().put("userId", userId);
            }
        }.toJsonString(getRequestId());
    }

    @Override
    protected ResponseHandler<UserDetails, GetUserProfileRequest> getResponseHandler() {
        return new ResponseHandler<UserDetails, GetUserProfileRequest>() {
            @Override
            public String getResponseType() {
                return "userprofile.GetUserProfileResponse";
            }

            @Override
            protected UserDetails parseResponse(JSONObject json) {
                JSONObject profile = json.optJSONObject("body");
                // A reply without a body object yields null, and handleResponse turns that into
                // false.
                if (profile == null) {
                    return null;
                }
                // Names default to empty text and the other fields to null. A body of
                // {"firstName":"Ann"} gives first name Ann, an empty last name, and no nickname,
                // avatar, description, email or phone.
                UserDetails user = new UserDetails(profile.optString("firstName", ""), profile.optString("lastName", ""), userType);
                // The originator id comes from the request, not from the reply.
                user.setOriginatorId(userId);
                user.setNickname(profile.optString("nickName", null));
                user.setProfileImage(profile.optString("avatarUrl", null));
                user.setDescription(profile.optString("description", null));
                user.setEmail(profile.optString("email", null));
                user.setPhoneNumber(profile.optString("phone", null));
                return user;
            }

            @Override
            protected boolean handleResponse(UserDetails response) {
                return response != null;
            }
        };
    }
}
