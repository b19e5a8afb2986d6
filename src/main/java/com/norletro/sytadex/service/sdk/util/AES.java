package com.norletro.sytadex.service.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding 암호화. 키는 키 문자열의 SHA-256 앞 16바이트,
 * 결과는 임의 IV + 암호문을 Base64 (줄바꿈 없음) 로 반환한다.
 */
public class AES {

	public static String encrypt(String data, String key) throws Exception {
		byte[] keyBytes = Arrays.copyOf(SecureUtil.newDigest().digest(key.getBytes(StandardCharsets.UTF_8)), 16);
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

		byte[] out = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}
}
