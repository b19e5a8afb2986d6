package com.norletro.sytadex.service.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding 암호화. 키는 키 문자열의 SHA-256 앞 16바이트, IV 는 0 16바이트,
 * 결과는 암호문을 Base64 (줄바꿈 없음) 로 반환한다. 같은 입력은 같은 결과를 준다.
 */
public class AES {

	/**
	 * The same data and key always give the same Base64 text, and a null data or key throws.
	 */
	public static String encrypt(String data, String key) throws Exception {
		// SHA-256 gives 32 bytes and only the first 16 are kept, which makes this AES-128.
		byte[] keyBytes = Arrays.copyOf(SecureUtil.newDigest().digest(key.getBytes(StandardCharsets.UTF_8)), 16);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(new byte[16]));
		return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}
}
