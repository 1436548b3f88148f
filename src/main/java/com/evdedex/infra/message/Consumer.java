/*
 * Immutable record of an authenticated consumer: credentials, brand, consumer id, original
 * consumer id and token, each of which may be null. Identity rests on consumerId alone, and
 * ConsumerManager uses that to tell a repeat login from a consumer swap.
 */
package com.evdedex.infra.message;

import com.evdedex.infra.auth.AuthCredentials;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Consumer {

    @Nullable
    private final AuthCredentials authParams;
    @Nullable
    private final String brandId;
    @Nullable
    private final String consumerId;
    @Nullable
    private final String originalConsumerId;
    @Nullable
    private final String lpToken;


    public Consumer(@Nullable AuthCredentials authParams,
                    @Nullable String brandId,
                    @Nullable String consumerId,
                    @Nullable String originalConsumerId,
                    @Nullable String lpToken) {
        this.authParams = authParams;
        this.brandId = brandId;
        this.consumerId = consumerId;
        this.originalConsumerId = originalConsumerId;
        this.lpToken = lpToken;
    }

    @Nullable
    public final String getBrandId() {
        return this.brandId;
    }


    @Nullable
    public final String getConsumerId() {
        return this.consumerId;
    }

    @Nullable
    public final AuthCredentials getAuthParams() {
        return this.authParams;
    }


    @Nullable
    public final String getLpToken() {
        return this.lpToken;
    }

    @Nullable
    public final String getOriginalConsumerId() {
        return this.originalConsumerId;
    }

    // Two consumers are equal when their consumer ids match
    public boolean equals(@Nullable Object other) {
        // Example: two instances with id "c1" but different tokens or brands are equal. Two
        // instances with null ids are also equal, since areEqual treats two nulls as equal.
        return other instanceof Consumer && Intrinsics.areEqual(this.consumerId, ((Consumer) other).consumerId);
    }

    /**
     * Hashes the consumer id alone, as equals compares it alone, with null counting as 0.
     */
    public int hashCode() {
        String value = this.consumerId;
        return value != null ? value.hashCode() : 0;
    }

    @NotNull
    public String toString() {
        // The output lists all five fields, including lpToken and the credentials.
        return "Consumer(lpAuthenticationParams=" + this.authParams + ", brandId=" + this.brandId + ", consumerId=" + this.consumerId + ", originalConsumerId=" + this.originalConsumerId + ", lpToken=" + this.lpToken + ")";
    }
}
