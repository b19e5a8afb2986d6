/*
 * Passes a network response to a named JavaScript function in the web view. The JSON text is
 * Base64 encoded and given as the function's single string argument; errors are only logged.
 */
package com.norletro.sytadex.service.sdk;

import com.norletro.sytadex.service.sdk.util.Base64Coder;

import org.json.JSONObject;

/**
 * Javascript Callback Listener
 */
class JsCallbackListener implements NetworkManager.OnDataListener {

    private final SytadexJSInterface jsInterface;
    private final String callbackName;
    JsCallbackListener(SytadexJSInterface jsInterface, String callbackName) {
        this.jsInterface = jsInterface;
        this.callbackName = callbackName;
    }

    @Override
    public void onError(String errCode, String errMsg) {
        SytadexLog.d("onError() : " + errCode + " " + errMsg);
    }

    @Override
    public void onSuccess(JSONObject object) {

        SytadexLog.d("success : " + object.toString());

        // Base64 output contains no quotes or line breaks, so the JSON cannot break the
        // single-quoted literal in the script.
        String result = Base64Coder.encodeString(object.toString());

        this.jsInterface.evaluateScript("javascript:" + callbackName + "('" + result + "');");

    }
}
