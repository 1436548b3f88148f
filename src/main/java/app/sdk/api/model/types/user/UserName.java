/*
 * Immutable holder of a first and a last name; the constructor stores both unchecked, so either
 * part may be null.
 */
package app.sdk.api.model.types.user;

/**
 * A user's login name, in two parts.
 */
public class UserName {
    private final String firstName;
    private final String lastName;

    public UserName(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
