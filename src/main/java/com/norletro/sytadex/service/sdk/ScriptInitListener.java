/*
 * Relays SytadexManager initialisation outcomes to page scripts: success calls the success
 * callback with the fixed argument 'X', and errors call the error callback with code and message,
 * each quoted as a JSON string literal.
 */
package com.norletro.sytadex.service.sdk;

import org.json.JSONObject;

class ScriptInitListener implements SytadexManager.OnSytadexManagerListener {
	final SytadexJSInterface jsInterface;
	final String callbackName;
	final String errorCallbackName;
	ScriptInitListener(SytadexJSInterface _jsInterface, String _callbackName, String _errorCallbackName) {
		jsInterface = _jsInterface;
		callbackName = _callbackName;
		errorCallbackName = _errorCallbackName;
	}

	@Override
	public void OnInit() {
		jsInterface.evaluateScript("javascript:" + callbackName + "('X')");
	}

	@Override
	public void OnInitError(String code, String msg) {
		jsInterface.evaluateScript("javascript:" + errorCallbackName + "(" + JSONObject.quote(code) + "," + JSONObject.quote(msg) + ")");
	}
}
