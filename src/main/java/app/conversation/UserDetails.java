/*
 * Holds a user's profile: the names and user type are fixed at construction, and every other field
 * is set afterwards through setters. getFullName joins the trimmed names, and getContactInfo packs
 * the email and phone number into a fresh ContactInfo on each call.
 */
package app.conversation;

import com.evdedex.infra.utils.EncryptionVersion;

import app.sdk.api.model.types.user.UserName;
import app.sdk.api.model.types.user.UserType;

/**
 * A consumer's or an agent's profile, as the users table keeps it.
 */
public class UserDetails {

    /** How to reach the user. */
    public static class ContactInfo {
        /**
         * A snapshot taken when getContactInfo built it; later setEmail or setPhoneNumber calls do
         * not change an existing ContactInfo.
         */
        public final String email;
        public final String phoneNumber;

        /**
         * Package-private, so code outside this package gets a ContactInfo only from
         * getContactInfo.
         */
        ContactInfo(String email, String phoneNumber) {
            this.email = email;
            this.phoneNumber = phoneNumber;
        }
    }

    private final String firstName;
    private final String lastName;
    private final UserType userType;
    /**
     * Stays 0 until setId is called, as requestId does until setRequestId.
     */
    private long id;
    private String originatorId;
    private String brandId;
    private String nickname;
    private String profileImage;
    private String description;
    private String email;
    private String phoneNumber;
    private String mobileNumber;
    private UserName userName;
    private String company;
    private String locale;
    private long requestId;
    private EncryptionVersion encryptionVersion = EncryptionVersion.NONE;

    public UserDetails(String firstName, String lastName, UserType userType) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.userType = userType;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** First and last name with a space between, leaving out an empty part. */
    public String getFullName() {
        // Null names count as empty. For example, " Ann " and null give "Ann", "Ann" and "Lee"
        // give "Ann Lee", and two blank names give an empty string.
        String first = firstName != null ? firstName.trim() : "";
        String last = lastName != null ? lastName.trim() : "";
        return first.isEmpty() ? last : last.isEmpty() ? first : first + " " + last;
    }

    public UserType getUserType() {
        return userType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOriginatorId() {
        return originatorId;
    }

    public void setOriginatorId(String originatorId) {
        this.originatorId = originatorId;
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public UserName getUserName() {
        return userName;
    }

    public void setUserName(UserName userName) {
        this.userName = userName;
    }

    public ContactInfo getContactInfo() {
        // Only email and phoneNumber go in; mobileNumber is not part of the result.
        return new ContactInfo(email, phoneNumber);
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public EncryptionVersion getEncryptionVersion() {
        return encryptionVersion;
    }

    public void setEncryptionVersion(EncryptionVersion encryptionVersion) {
        this.encryptionVersion = encryptionVersion;
    }

    /** The user's company, when the profile has one. */
    public String getUserCompany() {
        return company;
    }

    /** The user's locale, when the profile has one. */
    public String getUserLocale() {
        return locale;
    }
}
