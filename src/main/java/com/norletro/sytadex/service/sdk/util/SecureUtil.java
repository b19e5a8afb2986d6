/*
 * Hashing helpers. newDigest gives a fresh SHA-256 MessageDigest on each call, and tohex renders
 * bytes as lowercase hex, two digits per byte.
 */
package com.norletro.sytadex.service.sdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 해시 관련 유틸
 */
public class SecureUtil {

	public static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String tohex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask b & 0xff turns a negative byte into 0 to 255, so -1 prints as ff rather
			// than ffffffff.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
