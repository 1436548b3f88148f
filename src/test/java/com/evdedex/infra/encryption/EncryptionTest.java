/*
 * Checks the encryption helper: version 1 output differs from the input and from a second
 * encryption of the same text, yet decrypts back. NONE passes text through unchanged, and version
 * 1 decryption returns null both for input that was never sealed and for text sealed under a key
 * that has since been discarded.
 */
package com.evdedex.infra.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.utils.EncryptionVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    @Test
    public void roundTripsAndRefusesAnotherKey() {
        Context context = RuntimeEnvironment.getApplication();
        SdkComponents.instance.init(context);
        String sealed = Encryption.encrypt(EncryptionVersion.VERSION_1, "secret text");
        assertNotEquals("secret text", sealed);
        // Two encryptions of the same text differ, so sealed values can only be compared by
        // decrypting them, never by string equality.
        assertNotEquals(sealed, Encryption.encrypt(EncryptionVersion.VERSION_1, "secret text"));
        assertEquals("secret text", Encryption.decrypt(EncryptionVersion.VERSION_1, sealed));
        assertEquals("plain", Encryption.decrypt(EncryptionVersion.NONE, Encryption.encrypt(EncryptionVersion.NONE, "plain")));
        assertNull(Encryption.decrypt(EncryptionVersion.VERSION_1, "not sealed"));

        // A new installation's key cannot open what the old one sealed.
        context.getSharedPreferences("lp_encryption", 0).edit().clear().commit();
        // A key mismatch shows up as a null result, not as an exception.
        assertNull(Encryption.decrypt(EncryptionVersion.VERSION_1, sealed));
    }
}
