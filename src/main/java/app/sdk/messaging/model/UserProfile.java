/*
 * Immutable value object for five profile strings, each set once by the constructor with no
 * checks, so any of them may be null.
 */
package app.sdk.messaging.model;

/**
 * The consumer's profile as the host app sets it.
 */
public class UserProfile {
    private final String firstName;
    private final String lastName;
    private final String phoneNumber;
    private final String nickname;
    private final String avatarUrl;

    public UserProfile(String firstName, String lastName, String phoneNumber, String nickname, String avatarUrl) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.phoneNumber = phoneNumber;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String toString() {
        // Prints only the first name, last name and nickname; phone number and avatar URL are left
        // out of the string, and null names print as "null".
        return "UserProfile{" + firstName + " " + lastName + ", nickname " + nickname + "}";
    }
}
