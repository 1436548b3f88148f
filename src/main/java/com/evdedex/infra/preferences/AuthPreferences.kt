/*
 * Stores per-brand authentication data in private SharedPreferences, encrypting string values with
 * Encryption VERSION_1 and suffixing each key with the brand id. saveAuthData writes the set of
 * keys, or removes all of them for a null consumer. getAuthData reads them back and builds a
 * Consumer only when the consumer id and token both decrypt to non-empty strings. A per-brand
 * unauthenticated token is stored the same way, and callers share one lazily created instance.
 */
package com.evdedex.infra.preferences

import android.content.Context
import android.content.SharedPreferences
import com.evdedex.infra.auth.AuthCredentials
import com.evdedex.infra.auth.AuthType
import com.evdedex.infra.encryption.Encryption
import com.evdedex.infra.message.Consumer
import com.evdedex.infra.utils.EncryptionVersion

internal class AuthPreferences private constructor(context: Context) {

    /**
     * Nullable, and every use goes through ?., so a null prefs turns saves into no-ops and reads
     * into null or empty results.
     */
    private val prefs: SharedPreferences? = context.getSharedPreferences("lp_auth_shared_pref", Context.MODE_PRIVATE)

    companion object {
        private var instance: AuthPreferences? = null

        @JvmStatic
        fun getInstance(context: Context): AuthPreferences {
            if (instance == null) {
                instance = AuthPreferences(context)
            }
            return instance as AuthPreferences
        }
    }

    /**
     * buildKey("lp_token", "b1") gives "lp_token$$b1"; a null brandId gives "lp_token$$null".
     */
    private fun buildKey(key: String, brandId: String?): String {
        return "$key\$\$$brandId"
    }

    fun saveAuthData(brandId: String, consumer: Consumer?) {
        val enc = EncryptionVersion.VERSION_1
        // All puts and removes go into one editor, and apply() commits them together without
        // blocking.
        prefs?.edit()?.also { editor ->
            if (consumer == null) {
                editor.remove(buildKey("consumer_id", brandId))
                    .remove(buildKey("original_consumer_id", brandId))
                    .remove(buildKey("lp_token", brandId))
                    .remove(buildKey("auth_type", brandId))
                    .remove(buildKey("auth_key", brandId))
                    .remove(buildKey("host_app_jwt", brandId))
                    .remove(buildKey("host_app_redirect_uri", brandId))
                    .remove(buildKey("pinning_keys", brandId))
            } else {
                editor.putString(buildKey("consumer_id", brandId), Encryption.encrypt(enc, consumer.consumerId))
                    .putString(buildKey("original_consumer_id", brandId), Encryption.encrypt(enc, consumer.originalConsumerId))
                    .putString(buildKey("lp_token", brandId), Encryption.encrypt(enc, consumer.lpToken))

                // With null authParams, the auth-related keys are neither written nor removed, so
                // earlier values stay.
                consumer.authParams?.also {
                    // Stores the enum's int value; getAuthData maps it back with AuthType.valueOf.
                    editor.putInt(buildKey("auth_type", brandId), it.authType.value)
                        .putString(buildKey("auth_key", brandId), Encryption.encrypt(enc, it.authKey))
                        .putString(buildKey("host_app_jwt", brandId), Encryption.encrypt(enc, it.hostAppJwt))
                        .putString(buildKey("host_app_redirect_uri", brandId), Encryption.encrypt(enc, it.hostAppRedirectUri))
                        .putStringSet(buildKey("pinning_keys", brandId), hashSetOf<String>().also { set -> it.pinningKeys.map { key -> set.add(Encryption.encrypt(EncryptionVersion.VERSION_1, key)) } })
                }
            }
        }?.apply()
    }

    fun getAuthData(brandId: String?): Consumer? {
        if (brandId.isNullOrBlank()) {
            return null
        }
        val enc = EncryptionVersion.VERSION_1

        // Credentials are rebuilt only when an auth_type key exists for the brand.
        val authParams = if (prefs?.contains(buildKey("auth_type", brandId)) == true) {
            AuthCredentials(AuthType.valueOf(prefs.getInt(buildKey("auth_type", brandId), AuthType.SIGN_UP.value)))
                .also {
                    it.authKey = Encryption.decrypt(enc, prefs.getString(buildKey("auth_key", brandId), ""))
                    it.hostAppJwt = Encryption.decrypt(enc, prefs.getString(buildKey("host_app_jwt", brandId), ""))
                    it.hostAppRedirectUri = Encryption.decrypt(enc, prefs.getString(buildKey("host_app_redirect_uri", brandId), ""))
                    (prefs.getStringSet(buildKey("pinning_keys", brandId), emptySet()) ?: emptySet()).map { key ->
                        it.addPinningKey(Encryption.decrypt(enc, key))
                    }
                }
        } else {
            null
        }

        // The ?: "" turns a null decrypt result into empty, which the check below rejects.
        val consumerId = Encryption.decrypt(enc, prefs?.getString(buildKey("consumer_id", brandId), "")) ?: ""
        val originalConsumerId = Encryption.decrypt(enc, prefs?.getString(buildKey("original_consumer_id", brandId), "")) ?: ""
        val lpToken = Encryption.decrypt(enc, prefs?.getString(buildKey("lp_token", brandId), "")) ?: ""

        // originalConsumerId may be empty and still yields a Consumer.
        return if (consumerId.isNotEmpty() && lpToken.isNotEmpty()) {
            Consumer(authParams, brandId, consumerId, originalConsumerId, lpToken)
        } else {
            null
        }
    }

    fun saveAccountUnAuthToken(brandId: String?, unAuthToken: String?) {
        prefs?.edit()?.putString(buildKey("account_un_auth_token", brandId),
            Encryption.encrypt(EncryptionVersion.VERSION_1, unAuthToken)
        )?.apply()
    }

    fun getAccountUnAuthToken(brandId: String?, defValue: String?): String? {
        // defValue goes through decrypt just like a stored value.
        return Encryption.decrypt(EncryptionVersion.VERSION_1, prefs?.getString(buildKey("account_un_auth_token", brandId), defValue))
    }
}
