package com.norletro.sytadex.service.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sytadex.stampcard.wallet.TestState;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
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

    /** The page's side of the protocol: IV ahead of the cipher text, key from SHA-256 of the key string. */
    static String decrypt(String p) throws Exception {
        Field f = SytadexManager.class.getDeclaredField("encryptionKey");
        f.setAccessible(true);
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(((String) f.get(null)).getBytes(StandardCharsets.UTF_8)), 16);
        byte[] all = Base64.decode(p, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(all, 0, 16));
        return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }

    @Test
    public void stampDataCarriesSaltAndFormDataEncryptedWithTheKeyOfInit() throws Exception {
        TestState.reset();
        SytadexManager.AUTH_SERVER_URL = null;
        SytadexManager.initSytadexLib(RuntimeEnvironment.getApplication(), null);

        ArrayList nvps = new ArrayList();
        nvps.add(new AbstractMap.SimpleEntry("a", "1"));
        nvps.add(new AbstractMap.SimpleEntry("b", "x y"));
        JSONObject data = SytadexManager.getInstance().encryptStampData(nvps);

        assertEquals(SytadexManager.protocolVersion, data.getString("version"));
        assertTrue(data.getString("s").matches("[0-9a-f]{64}"));
        assertTrue(data.getString("c").matches("[0-9a-f]{64}"));
        String plain = decrypt(data.getString("p"));
        assertTrue(plain, plain.matches("\\d{13}a=1&b=x y"));
    }
}
