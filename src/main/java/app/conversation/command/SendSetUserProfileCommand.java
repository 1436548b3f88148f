/*
 * Sends the consumer's profile to the server for one brand, and only inside a ConnectedTask bound
 * to the connection handler and brand. The profile is copied into consumer user details: first and
 * last name, avatar, nickname, phone number, a fixed user name and the consumer id looked up by
 * brand. The details are then sent as a set-users-profile request over the socket.
 */
package app.conversation.command;

import android.text.TextUtils;

import com.evdedex.infra.RequestTask;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;

import app.sdk.api.model.types.user.UserName;
import app.sdk.api.model.types.user.UserType;
import app.messaging.MessagingController;
import app.sdk.messaging.model.ConnectedTask;
import app.conversation.UserDetails;
import app.sdk.messaging.model.UserProfile;
import app.conversation.request.SetUsersProfileRequest;

public class SendSetUserProfileCommand implements RequestTask {
    private static final String TAG = "SendSetUserProfileCommand";

    private final MessagingController session;
    private UserProfile userProfile;
    private String brandId;

    public SendSetUserProfileCommand(MessagingController session, String brandId, UserProfile userProfile) {
        this.session = session;
        this.brandId = brandId;
        this.userProfile = userProfile;
    }

    /**
     * An empty or null brandId stops the send here with an error log, after execute has already
     * handed the work to the ConnectedTask.
     */
    private void sendUserProfile() {
        if (TextUtils.isEmpty(brandId)) {
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_000000E5, "execute: BrandId is empty. Cannot proceed with set user profile");
            return;
        }

        // Here the consumer id is looked up by brandId.
        String consumerId = session.userRepository.getConsumerId(brandId);
        Logger.INSTANCE.debug(TAG, "Consumer id: " + Logger.INSTANCE.mask(consumerId + "\n" + userProfile));

        UserDetails details = new UserDetails(userProfile.getFirstName(), userProfile.getLastName(), UserType.CONSUMER);
        details.setProfileImage(userProfile.getAvatarUrl());
        details.setNickname(userProfile.getNickname());
        details.setPhoneNumber(userProfile.getPhoneNumber());
        details.setUserName(new UserName("", ""));
        // The same phone number fills both the phone and the mobile number fields.
        details.setMobileNumber(userProfile.getPhoneNumber());
        details.setOriginatorId(consumerId);

        SetUsersProfileRequest request = new SetUsersProfileRequest(session.userRepository, session.brandManager.getConnectionUrl(brandId), brandId, details);
        com.evdedex.infra.network.socket.SocketManager.getInstance().send(request);
    }

    /**
     * Execute the task
     */
    @Override
    public void execute() {
        Logger.INSTANCE.info(TAG, "Running SetUserProfile request...");
        new ConnectedTask(session.connectionHandler, brandId, () -> sendUserProfile()).execute();
    }
}
