/*
 * @JvmOverloads gives Java a no-argument constructor that defaults to UN_AUTH.
 */
package com.evdedex.infra.auth

/**
 * What the host app hands in to log a consumer in: the type, the code or JWT that goes with it,
 * and the certificate pinning keys of the brand's servers.
 */
class AuthCredentials @JvmOverloads constructor(var authType: AuthType = AuthType.UN_AUTH) {
    var authKey: String? = null
    var hostAppJwt: String? = null
    var hostAppRedirectUri: String? = null
    var eventIds: List<String>? = null
    val pinningKeys: MutableList<String> = ArrayList()

    fun addPinningKey(key: String?) {
        // Null or empty keys are skipped; duplicates are kept, in the order added.
        if (!key.isNullOrEmpty()) {
            pinningKeys.add(key)
        }
    }
}
