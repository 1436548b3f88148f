/*
 * Decodes the middle (payload) segment of a JWT as URL-safe base64 JSON and returns one string
 * claim from it.
 */
package com.evdedex.infra.utils

import android.util.Base64
import org.json.JSONObject

/**
 * Reads the claims of the JWT the IDP returns: the consumer id is its "sub", the auth key its
 * "authKey". A token that cannot be read gives null.
 */
object ConsumerIdExtractor {

    fun extractConsumerId(jwt: String?): String? = claim(jwt, "sub")

    fun extractAuthKey(jwt: String?): String? = claim(jwt, "authKey")

    private fun claim(jwt: String?, name: String): String? {
        // A null token, or one with no '.', has no second segment and gives null before any
        // decoding.
        val payload = jwt?.split('.')?.getOrNull(1) ?: return null
        return try {
            val json = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
            if (json.has(name)) json.getString(name) else null
        } catch (e: Exception) {
            null
        }
    }
}
