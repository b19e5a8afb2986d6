package com.norletro.sytadex.service.sdk;

import android.util.Log;

/**
 * SDK 디버그 로그 (SytadexManager.LOG_FLAG 가 true 일 때만 출력)
 */
public class SytadexLog {

	/**
	 * The message string is built before this check, so callers pay for any concatenation even
	 * when logging is off.
	 */
	public static void d(String msg) {
		if (SytadexManager.LOG_FLAG) {
			Log.d(SytadexManager.LOG_TAG, msg);
		}
	}
}
