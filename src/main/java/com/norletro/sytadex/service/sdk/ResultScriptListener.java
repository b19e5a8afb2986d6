/*
 * Forwards network replies to a page script: each successful JSON reply is Base64-encoded and
 * passed as a single-quoted string argument to the named JavaScript callback, while errors are
 * only logged and never reach the page.
 */
package com.norletro.sytadex.service.sdk;

import com.norletro.sytadex.service.sdk.util.Base64Coder;

import org.json.JSONObject;

class ResultScriptListener implements NetworkManager.OnDataListener {
	final SytadexJSInterface jsInterface;
	final String callbackName;
	ResultScriptListener(SytadexJSInterface _jsInterface, String _callbackName) {
		jsInterface = _jsInterface;
		callbackName = _callbackName;
	}

	@Override
	public void onError(String errCode, String errMsg) {
		SytadexLog.d("onError() : " + errCode + " " + errMsg);
	}

	@Override
	public void onSuccess(JSONObject jsonObject) {
		SytadexLog.d("success : " + jsonObject.toString());
		String resultValue = Base64Coder.encodeString(jsonObject.toString());
		jsInterface.evaluateScript("javascript:" + callbackName + "('" + resultValue + "');");
	}
}
