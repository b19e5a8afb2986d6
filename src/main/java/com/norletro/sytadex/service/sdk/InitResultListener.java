/*
 * Handles the result of the init request made through NetworkManager. A response whose resCd
 * equals RESULT_CODE_NOMAL goes to handleInitResponse on the manager instance. A failed request,
 * or any other result code, falls back to SytadexManager.applyJsonResult with the stored apiKey
 * when both apiKey and xuid are non-empty. Otherwise the error goes to the static listener.
 */
package com.norletro.sytadex.service.sdk;

import org.json.JSONException;
import org.json.JSONObject;

final class InitResultListener implements NetworkManager.OnDataListener {

    private final String apiKey;
    private final String xuid;

    InitResultListener(String apiKey, String xuid) {
        this.apiKey = apiKey;
        this.xuid = xuid;
    }

    @Override
    public void onError(String errCode, String errMsg) {

        // Both values must be non-null and non-empty; if either is empty the failure is reported
        // instead of falling back.
        if (this.apiKey != null && !this.apiKey.equals("") && this.xuid != null && !this.xuid.equals("")) {

            SytadexManager.applyJsonResult(this.apiKey);
        } else {

            SytadexLog.d("onError() : " + errCode + " " + errMsg);

            // The listener may be null, in which case the error is only logged.
            if(SytadexManager.listener != null) {

                SytadexManager.listener.OnInitError(errCode, errMsg);
            }
        }
    }

    @Override
    public void onSuccess(JSONObject object) throws JSONException {

        // getString throws JSONException when resCd is absent, and that exception propagates out
        // of onSuccess.
        String resCd = object.getString("resCd");

        if (resCd.equals(SytadexManager.RESULT_CODE_NOMAL)) {

            SytadexManager.getInstance().handleInitResponse(object, false);
        } else {

            if (this.apiKey != null && !this.apiKey.equals("") && this.xuid != null && !this.xuid.equals("")) {

                SytadexManager.applyJsonResult(this.apiKey);
            } else {

                // With no listener set, a non-normal result with no fallback is dropped silently.
                if(SytadexManager.listener != null) {

                    SytadexManager.listener.OnInitError(resCd, object.getString("resMsg"));
                }
            }
        }
    }
}
