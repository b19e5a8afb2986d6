/*
 * Receives the reply to an SDK initialisation request and reports it to a page script through the
 * JS interface. A reply with the normal result code is Base64-encoded and stored in the shared
 * SytadexManager.sytadexInitResultString. That value is passed to the named callback, and the raw
 * reply is saved under the API key plus "pfdata". On a failed reply or a network error, a
 * non-empty error callback name sends reporting to sendInitResult; otherwise an encoded result
 * goes to the callback directly.
 */
package com.norletro.sytadex.service.sdk;

import com.norletro.sytadex.service.sdk.util.Base64Coder;

import org.json.JSONException;
import org.json.JSONObject;

class InitDataListener implements NetworkManager.OnDataListener {
	final SytadexJSInterface jsInterface;
	final String callbackName;
	final SytadexManager manager;
	final String errorCallbackName;
	InitDataListener(SytadexJSInterface _jsInterface, String _callbackName, SytadexManager _manager, String _errorCallbackName) {
		jsInterface = _jsInterface;
		callbackName = _callbackName;
		manager = _manager;
		errorCallbackName = _errorCallbackName;
	}

	@Override
	public void onError(String errCode, String errMsg) {
		// Null and "" both count as having no error callback.
		if(errorCallbackName != null && !errorCallbackName.equals("")) {
			jsInterface.sendInitResult(callbackName);
		} else {
			try {
				JSONObject obj = new JSONObject();
				obj.put("resCd", "ES01");
				obj.put("resMsg", SytadexManager.getInstance().getErrorMsg("ES01"));
				// The encoded error payload replaces the shared init result, so later readers of
				// that field see this failure.
				SytadexManager.sytadexInitResultString = Base64Coder.encodeString(obj.toString());
				jsInterface.evaluateScript("javascript:" + callbackName + "('" + SytadexManager.sytadexInitResultString + "');");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSuccess(JSONObject jsonObject) throws JSONException {
		SytadexLog.d("success : " + jsonObject.toString());
		// The shared flag is set from resCd before branching, so a failed reply also clears it; a
		// missing resCd throws JSONException to the caller.
		SytadexManager.bSytadexInitSuccess = jsonObject.getString("resCd").equals(SytadexManager.RESULT_CODE_NOMAL);
		if( SytadexManager.bSytadexInitSuccess ) {
			SytadexManager.sytadexInitResultString = Base64Coder.encodeString(jsonObject.toString());
			jsInterface.evaluateScript("javascript:" + callbackName + "('" + SytadexManager.sytadexInitResultString + "');");
			manager.saveData(SytadexManager.API_KEY + "pfdata", jsonObject.toString());
		}else {
			if(errorCallbackName != null && !errorCallbackName.equals("")) {
				jsInterface.sendInitResult(callbackName);
			} else {
				SytadexManager.sytadexInitResultString = Base64Coder.encodeString(jsonObject.toString());
				jsInterface.evaluateScript("javascript:" + callbackName + "('" + SytadexManager.sytadexInitResultString + "');");
			}
		}
	}
}
