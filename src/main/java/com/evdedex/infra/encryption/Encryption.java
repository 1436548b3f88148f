/*
 * encrypt draws a fresh 12-byte IV for each call, seals the UTF-8 text with AES-GCM and a 128-bit
 * tag, and puts the IV in front. decrypt splits the decoded bytes at the same 12-byte mark and
 * opens the rest. Both take their key from getKey, which creates the key on first use, so the
 * first call of either one writes the key to preferences. On failure both log an error code and
 * return null, so a null result can mean either a failure or a null input.
 */
package com.evdedex.infra.encryption;

import android.content.SharedPreferences;
import android.util.Base64;

import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.utils.EncryptionVersion;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what the SDK stores. VERSION_1 is AES-GCM under a key made once per installation and
 * kept in the app's private preferences; the stored form is Base64 of the IV and the sealed text.
 * NONE leaves the text as it is. Null and empty values are kept as they are.
 */
public final class Encryption {
    private static final String TAG = "Encryption";
    /**
     * The stored form has no length prefix, so encrypt and decrypt must use the same IV length to
     * find where the sealed bytes start.
     */
    private static final int IV_LENGTH = 12;

    private Encryption() {
    }

    public static String encrypt(EncryptionVersion version, String text) {
        if (version == EncryptionVersion.NONE || text == null || text.isEmpty()) {
            return text;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each call gets a new random IV, because GCM must not reuse an IV under the same key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // For example, 5 bytes of text seal to 5 bytes plus a 16-byte tag, so out is 12 + 21 =
            // 33 bytes, with the IV first.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000001, "encrypt: failed", e);
            return null;
        }
    }

    /**
     * Returns null when the text was not sealed under this installation's key.
     */
    public static String decrypt(EncryptionVersion version, String text) {
        if (version == EncryptionVersion.NONE || text == null || text.isEmpty()) {
            return text;
        }
        try {
            // Text that is not valid Base64 throws IllegalArgumentException, which is caught
            // below, so it also gives null.
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            // A different key or altered bytes fail the tag check in doFinal, which throws
            // AEADBadTagException, a GeneralSecurityException.
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000002, "decrypt: failed", e);
            return null;
        }
    }

    /**
     * The method is static and synchronized, so two first calls on different threads cannot each
     * generate and store a different key.
     */
    private static synchronized SecretKey getKey() throws GeneralSecurityException {
        SharedPreferences prefs = SdkComponents.instance.getApplicationContext().getSharedPreferences("lp_encryption", 0);
        String stored = prefs.getString("key", null);
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        // commit writes before it returns, unlike apply, so the key is stored before any text
        // sealed with it is handed back.
        prefs.edit().putString("key", Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
        return key;
    }
}
