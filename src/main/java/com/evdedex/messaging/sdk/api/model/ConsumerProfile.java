/*
 * An immutable consumer profile of five strings, any of which may be null, set by the constructor
 * or the nested Builder and turned into a UserProfile by toUserProfile. EvdeDexSdk reads the name
 * and phone getters only to log whether each is empty, then sends the toUserProfile result.
 * equals, hashCode and toString cover all five fields.
 */
package com.evdedex.messaging.sdk.api.model;

import com.evdedex.infra.log.Logger;

import app.sdk.messaging.model.UserProfile;

import kotlin.jvm.internal.Intrinsics;

/**
 * Consumer profile details.
 */
public final class ConsumerProfile {
    private final String firstName;
    private final String lastName;
    private final String phoneNumber;
    private final String nickname;
    private final String avatarUrl;

    /**
     * Arguments come in the order first name, last name, nickname, phone number, avatar URL, and
     * Builder.build passes them in that order.
     */
    public ConsumerProfile(String firstName, String lastName, String nickname, String phoneNumber, String avatarUrl) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.nickname = nickname;
        this.phoneNumber = phoneNumber;
        this.avatarUrl = avatarUrl;
        Logger.INSTANCE.verbose("ConsumerProfile", "Built a " + Logger.INSTANCE.mask(this));
    }

    public final String getFirstName() {
        return this.firstName;
    }

    public final String getLastName() {
        return this.lastName;
    }

    public final String getPhoneNumber() {
        return this.phoneNumber;
    }

    /**
     * UserProfile takes the phone number before the nickname, the reverse of this class's
     * constructor order.
     */
    public final UserProfile toUserProfile() {
        return new UserProfile(this.firstName, this.lastName, this.phoneNumber, this.nickname, this.avatarUrl);
    }

    @Override
    public boolean equals(Object other) {
        // Identical references return true at once. Otherwise the other object must be a
        // ConsumerProfile whose five fields all match. Intrinsics.areEqual treats two nulls as
        // equal and null against non-null as unequal.
        if (this != other) {
            if (other instanceof ConsumerProfile) {
                ConsumerProfile profile = (ConsumerProfile) other;
                if (Intrinsics.areEqual(this.firstName, profile.firstName) && Intrinsics.areEqual(this.lastName, profile.lastName) && Intrinsics.areEqual(this.nickname, profile.nickname) && Intrinsics.areEqual(this.phoneNumber, profile.phoneNumber) && Intrinsics.areEqual(this.avatarUrl, profile.avatarUrl)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal profiles hash alike. A null
        // field counts as 0, each step multiplies by 31, and int overflow wraps. Example:
        // firstName "a" (hash 97) with the rest null gives 3007, then 93217, 2889727, and returns
        // 89581537.
        int result = (this.firstName != null ? this.firstName.hashCode() : 0) * 31;
        result = (result + (this.lastName != null ? this.lastName.hashCode() : 0)) * 31;
        result = (result + (this.nickname != null ? this.nickname.hashCode() : 0)) * 31;
        result = (result + (this.phoneNumber != null ? this.phoneNumber.hashCode() : 0)) * 31;
        return result + (this.avatarUrl != null ? this.avatarUrl.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ConsumerProfile(firstName=" + this.firstName + ", lastName=" + this.lastName + ", nickname=" + this.nickname + ", phoneNumber=" + this.phoneNumber + ", avatarUrl=" + this.avatarUrl + ")";
    }

    /**
     * Builder used to create a {@link ConsumerProfile} instance.
     */
    public static final class Builder {
        /**
         * Fields start null. Each setter stores its value and returns this builder so calls can
         * chain. build can run with any subset set, and the rest stay null.
         */
        private String firstName;
        private String lastName;
        private String nickname;
        private String phoneNumber;
        private String avatarUrl;

        public final ConsumerProfile build() {
            return new ConsumerProfile(this.firstName, this.lastName, this.nickname, this.phoneNumber, this.avatarUrl);
        }

        public final Builder setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public final Builder setFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public final Builder setLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public final Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }
    }
}
