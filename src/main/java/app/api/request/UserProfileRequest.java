/*
 * Builds the body of a request that sets the consumer's profile from a UserDetails.
 */
package app.api.request;

import org.json.JSONException;
import org.json.JSONObject;

import app.conversation.UserDetails;

/**
 * Sets the consumer's profile.
 */
public class UserProfileRequest extends JsonRequest {
    private final UserDetails profile;

    public UserProfileRequest(UserDetails profile) {
        this.profile = profile;
    }

    @Override
    protected String getType() {
        return "userprofile.SetUserProfile";
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // Each detail goes under the server's name for it, e.g. getProfileImage as avatarUrl and
        // getNickname as nickName. org.json drops a key whose value is null, so missing details
        // are left out.
        return new JSONObject().put("firstName", profile.getFirstName()).put("lastName", profile.getLastName())
                .put("nickName", profile.getNickname()).put("avatarUrl", profile.getProfileImage())
                .put("phone", profile.getPhoneNumber()).put("description", profile.getDescription())
                .put("email", profile.getEmail());
    }
}
