package com.norletro.sytadex.service.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 문자열을 UTF-8 바이트의 Base64 로 인코딩 (줄바꿈 없음: 스크립트 인자로 전달됨)
 */
public class Base64Coder {

	/**
	 * Example: "ab" is bytes 0x61 0x62 and encodes to "YWI=".
	 */
	public static String encodeString(String s) {
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
