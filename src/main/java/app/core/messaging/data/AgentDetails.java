/*
 * A plain holder with public mutable fields and no logic; callers fill each field directly.
 */
package app.core.messaging.data;

import app.sdk.api.model.types.user.UserName;

/**
 * The details of the agent who is typing, as posted to the app.
 */
public class AgentDetails {
    public UserName userName;
    public String userEmail;
    public String userPhone;
    public String userCompany;
    public String userAvatar;
    public String userLocale;
}
