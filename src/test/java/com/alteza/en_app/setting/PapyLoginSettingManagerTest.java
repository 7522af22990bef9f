/*
 * Checks that a login value encrypted with a new key hides the plain text, decrypts again from the
 * key kept as its stored string, and gives another cipher text under the next new key.
 */
package com.alteza.en_app.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.alteza.en_app.data.encrypt.PapyEncryptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PapyLoginSettingManagerTest {
    @Test
    public void encryptedValueIsNotPlainAndDecryptsWithTheStoredKey() throws Exception {
        LoginSetting saved = new LoginSetting();
        // A key must be set on the setting before getEncryption can use it.
        PapyLoginSettingManager.setNewKey(saved);
        String enc = PapyLoginSettingManager.getEncryption("reader@mail.example", saved);
        assertFalse(enc.isEmpty());
        assertFalse(enc.contains("reader"));

        // As read back from t_user: the key only as its stored string.
        LoginSetting read = PapyLoginSettingManager.makeLoginSetting(RuntimeEnvironment.getApplication(),
                enc, "", saved.getKeyStr(), true, false);
        // ISO-8859-1 maps each byte to one character and back, so the cipher text string turns
        // back into the exact bytes the decryptor needs.
        byte[] plain = PapyEncryptor.decrypt(read.getIdEnc().getBytes(StandardCharsets.ISO_8859_1), read.getKey());
        assertEquals("reader@mail.example", new String(plain, StandardCharsets.ISO_8859_1));

        // A new key gives another cipher text for the same value.
        PapyLoginSettingManager.setNewKey(saved);
        assertNotEquals(enc, PapyLoginSettingManager.getEncryption("reader@mail.example", saved));
    }
}
