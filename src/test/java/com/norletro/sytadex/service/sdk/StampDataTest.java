/*
 * Checks encryptStampData's output the way a receiver would read it. The output has a version, s
 * and c as 64 hex digits, and p as AES-CBC ciphertext. Decrypted, p is 13 digits followed by the
 * name/value pairs joined as a form. The test also proves that a second init rebuilds the same
 * key.
 */
package com.norletro.sytadex.service.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sytadex.stampcard.wallet.TestState;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StampDataTest {

    /**
     * Uses the same key derivation as the AES class: the first 16 bytes of the SHA-256 of the key
     * string. With ENCRYPT_MODE it reproduces AES.encrypt before Base64; with DECRYPT_MODE it
     * undoes it.
     */
    static byte[] aes(int mode, String key, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16), "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(input);
    }

    /** The receiver's side: the key string rebuilt from the package name alone (AES of it under its Base64), then p read with it. */
    static String decrypt(String p) throws Exception {
        byte[] name = RuntimeEnvironment.getApplication().getPackageName().getBytes(StandardCharsets.UTF_8);
        // The key string is the Base64 of the package-name bytes N encrypted under the Base64 of
        // N. It therefore depends only on the package name and is the same on every call.
        String key = Base64.encodeToString(aes(Cipher.ENCRYPT_MODE, Base64.encodeToString(name, Base64.NO_WRAP), name), Base64.NO_WRAP);
        return new String(aes(Cipher.DECRYPT_MODE, key, Base64.decode(p, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    @Test
    public void stampDataCarriesSaltAndFormDataEncryptedWithTheKeyThatEveryInitRebuildsFromThePackageName() throws Exception {
        TestState.reset();
        // AUTH_SERVER_URL is cleared so that no value from an earlier test is present when
        // initSytadexLib runs.
        SytadexManager.AUTH_SERVER_URL = null;
        SytadexManager.initSytadexLib(RuntimeEnvironment.getApplication(), null);

        // The raw list holds Map entries. Pairs a=1 and b=x y are joined in order as a=1&b=x y,
        // with the space left unencoded.
        ArrayList nvps = new ArrayList();
        nvps.add(new AbstractMap.SimpleEntry("a", "1"));
        nvps.add(new AbstractMap.SimpleEntry("b", "x y"));
        JSONObject data = SytadexManager.getInstance().encryptStampData(nvps);

        assertEquals(SytadexManager.protocolVersion, data.getString("version"));
        // 64 hex digits is the length of a hex-encoded SHA-256 digest.
        assertTrue(data.getString("s").matches("[0-9a-f]{64}"));
        assertTrue(data.getString("c").matches("[0-9a-f]{64}"));
        String plain = decrypt(data.getString("p"));
        assertTrue(plain, plain.matches("\\d{13}a=1&b=x y"));

        // A second init must derive the same key, or decrypt would fail on the new p.
        SytadexManager.initSytadexLib(RuntimeEnvironment.getApplication(), null);
        plain = decrypt(SytadexManager.getInstance().encryptStampData(nvps).getString("p"));
        assertTrue(plain, plain.matches("\\d{13}a=1&b=x y"));
    }
}
