/*
 * Exposes methods that page JavaScript in a WebView calls to initialise the platform and the stamp
 * library, report location, change the icon colour, and request or confirm an OTP. Most methods
 * post a JSON body through NetworkManager and answer by evaluating a javascript:callback('...')
 * script in the same WebView. That argument is either a result or an error code such as ES01, ES23
 * or ES99. Init flags, server URLs and callback names are static fields of SytadexManager, so
 * every instance shares them. Platform init also saves its result and a ten-minute expiry through
 * SytadexManager.saveData.
 */
package com.norletro.sytadex.service.sdk;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.norletro.sytadex.service.sdk.util.Base64Coder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sytadex sdk에서 제공하는 javascript interface(함수)
 *
 */
public class SytadexJSInterface {

	/**
	 * Used to reach SytadexManager, NetworkManager and the package name; webView is where every
	 * callback script runs.
	 */
	private Context context;
	WebView webView;

	public SytadexJSInterface(Context context, WebView webView) {
		this.context = context;
		this.webView = webView;
	}
	
	/**
	 * 저장된 초기화 결과로 webview의 javascript 콜백함수를 호출한다.
	 */
	final void sendInitResult(final String callback) {
		
		SytadexManager emInstance = SytadexManager.getInstance(context);
		
		// Sets the in-memory flag and string so later sytadexPlatformInit calls answer from
		// memory. The string is the JSON saved under API_KEY+"pfdata" by an earlier successful
		// request, Base64-encoded the same way as in the network path.
		SytadexManager.bSytadexInitSuccess = true;
		SytadexManager.sytadexInitResultString = Base64Coder.encodeString(emInstance.loadData(SytadexManager.API_KEY+"pfdata"));
		
		// The result is placed between single quotes, so callback must name a page function that
		// takes one string.
		final String func = "javascript:"+callback+"('"+SytadexManager.sytadexInitResultString+"');";
		
		evaluateScript(func);
	}
	
	final void evaluateScript(final String func) {

		// JavascriptInterface methods run off the UI thread and WebView calls belong on it, so the
		// script is posted to the view; its return value is ignored.
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript(func, value -> {
					});
			}
		});
	}

	@android.webkit.JavascriptInterface
	public void setLocation(final String lat, final String lng) {
		
		// Coordinates arrive from the page as strings and are passed on unparsed.
		SytadexManager.setLoc(lat, lng);
	}
	
	@android.webkit.JavascriptInterface
	public void sytadexPlatformInit(final String url, final String apiKey, final String eqType, final String lang_code, final String callback) 
	{
		SytadexLog.d("initSytadexPlatform");
		// These are set before the cache check, so even a call answered from memory changes the
		// key, equipment type and language used afterwards.
		SytadexManager.API_KEY = apiKey;
		SytadexManager.EQUIP_TYPE = eqType;
		SytadexManager.LANG_CODE = lang_code;
		
		// After one success in this process, the stored string is returned at once; the saved
		// expiry is consulted only until then.
		if (SytadexManager.bSytadexInitSuccess) {

			final String func = "javascript:"+callback+"('"+SytadexManager.sytadexInitResultString+"');";

			evaluateScript(func);
						 
			return;
		}


        SytadexManager emInstance = SytadexManager.getInstance(context);
        // The entry under the bare API key holds the expiry in epoch milliseconds as a decimal
        // string, written by the success path below.
        String pfData = emInstance.loadData(SytadexManager.API_KEY);
        long validTime = 0;
        if (pfData!=null && pfData.equals("") == false)
        	validTime = Long.parseLong(pfData);
        long currtime = System.currentTimeMillis();

        // Example: a result saved at 1,000,000 ms expires at 1,600,000. A call at 1,500,000 reuses
        // the saved result, while one at 1,600,001 asks the server again.
        if (pfData!=null && pfData.equals("") == false && validTime >= currtime) { // 유효한 구간
            sendInitResult(callback);
        } else { // 유효한 시간을 넘어선 경우
            JSONObject jsObject = new JSONObject();
            try {
                jsObject.put("key", apiKey);
                jsObject.put("lang", lang_code);
                jsObject.put("eq", eqType);
                String bundleId = context.getPackageName();
                // eqInfo carries the app's package name.
                jsObject.put("eqInfo", bundleId);
            } catch (JSONException e) {
                // A failed put is only logged; the request still goes out with the keys added
                // before it.
                e.printStackTrace();
            }
            NetworkManager.getInstance().requestData(context, url, jsObject, new NetworkManager.OnDataListener() {
                @Override
                public void onSuccess(JSONObject data) throws JSONException {

                    SytadexLog.d("=");
                    SytadexLog.d("-----------------------------------------------");
                    SytadexLog.d("sytadexPlatformInit");
                    SytadexLog.d("-----------------------------------------------");

                    SytadexLog.d("onSuccess");
                    SytadexLog.d("data="+data);
                    SytadexLog.d("data="+data.toString());

                    // getString throws JSONException when the key is absent. NetworkManager's
                    // handler turns that into onError ES01, which the onError below passes to the
                    // callback.
                    String resultCode = data.getString("rtnCd");
                    // Any server code other than N0000 reaches the page as ES23 rather than the
                    // server's own code.
                    if (resultCode == null || resultCode.equals("N0000")==false) {
                        resultCode = "ES23";
                        String result = "javascript:"+callback+"('"+resultCode+"');";

                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.evaluateJavascript(result, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                    }
                                });
                            }
                        });
                        return;
                    }

                    // Each of these keys is required the same way: if one is missing, the page
                    // gets ES01 and nothing is saved.
                    String replySCode = data.getString("replySCode");
                    String pubKey = data.getString("publicKey");
                    String srvDatetime = data.getString("srvDatetime");
                    String bundleId = data.getString("bundle_id");

                    // This rebuilt object, with the API key added, is what gets Base64-encoded for
                    // the page and saved as the cached result.
                    JSONObject jsObject = new JSONObject();
                    try {
                        jsObject.put("rtnCd", resultCode);
                        jsObject.put("apiKey", SytadexManager.API_KEY);
                        jsObject.put("replySCode", replySCode);
                        jsObject.put("publicKey", pubKey);
                        jsObject.put("srvDatetime", srvDatetime);
                        jsObject.put("bundle_id", bundleId);
                    } catch (JSONException e) {
                        resultCode = "ES99";
                        String result = "javascript:"+callback+"('"+resultCode+"');";
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.evaluateJavascript(result, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                    }
                                });
                            }
                        });
                        return;
                    }

                    SytadexLog.d("jsObject : "+jsObject.toString());
                    try {

                        // Memory state is set before saving. If a save throws, the page gets ES99,
                        // yet later calls in this process still reuse this result.
                        SytadexManager.bSytadexInitSuccess = true;
                        SytadexManager.sytadexInitResultString = Base64Coder.encodeString(jsObject.toString());

                        // 600*1000 ms is ten minutes from now; this is the expiry read back before
                        // the next request.
                        emInstance.saveData(SytadexManager.API_KEY, String.valueOf(System.currentTimeMillis() + 600*1000));
                        emInstance.saveData(SytadexManager.API_KEY+"pfdata", jsObject.toString());

                        String result = "javascript:"+callback+"('"+SytadexManager.sytadexInitResultString+"');";

                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.evaluateJavascript(result, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        resultCode = "ES99";
                        String result = "javascript:"+callback+"('"+resultCode+"');";
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.evaluateJavascript(result, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    // The code from NetworkManager, ES01 in the shown handler, goes to the page
                    // unchanged.
                    String result = "javascript:"+callback+"('"+errorCode+"');";

                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.evaluateJavascript(result, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                }
                            });
                        }
                    });
                }
            });
        }
	}

	@android.webkit.JavascriptInterface
	public void sytadexStampInit(final String authUrl, final String logUrl, final String callback, final String errorCallback, final String onStampErrorCallbackScriptName, final String onStampCallbackScriptName) 
	{
		SytadexLog.d("initSytadexStamp");
		// URLs and stamp callback names are stored before the flag check, so a repeated call
		// updates them even when it returns early.
		SytadexManager.AUTH_SERVER_URL = authUrl;
		SytadexManager.LOG_SERVER_URL = logUrl;
		SytadexManager.onStampCallbackScriptName = onStampCallbackScriptName;
		SytadexManager.onStampErrorCallbackScriptName = onStampErrorCallbackScriptName;

		// Once the library is already set up, the callback receives the literal 'X' and
		// initialisation is not repeated.
		if(SytadexManager.bSytadexStampInitSuccess == true){
			final String func = "javascript:"+callback+"('X')";

			evaluateScript(func);

			return;
		}

		// The set-up result goes to a ScriptInitListener holding this interface and both callback
		// names.
		SytadexManager.initSytadexLib(context, new ScriptInitListener(this, callback, errorCallback));
	}
	
	@android.webkit.JavascriptInterface
	public void sytadexChangeIconColor(final String url, final String errorCallback) 
	{
		SytadexLog.d("sytadexChangeIconColor");
    	 // The body is an empty object, so the URL alone identifies the request.
    	 JSONObject jsObject = new JSONObject(); 

    	 NetworkManager.getInstance().requestData(context, url, jsObject, new NetworkManager.OnDataListener() {
    	     @Override
    	     public void onSuccess(JSONObject data) throws JSONException {
    		     // A reply is only logged; the page gets no success callback.
    		     SytadexLog.d("Change icon Result : "+data.toString());
    	     }

    	     @Override
    	     public void onError(String errorCode, String errorMsg) {
    		     // Any failure, whatever its code, reaches errorCallback as ES99.
    		     String resultCode = "ES99";
    		     final String result = "javascript:"+errorCallback+"('"+resultCode+"');";
					webView.evaluateJavascript(result, new ValueCallback<String>() { //안드로이드 버전 19부터 사용가능
					@Override
					public void onReceiveValue(String value) {
						SytadexLog.d("onReceiveValue value="+value);
					}
				});
					return;
    	     }
    	 });
	}
	
	@android.webkit.JavascriptInterface
	public void sytadexGetOtpNo(final String url, final String isuDivCd, final String aprvData, final String funcCd, final String cntYn, final String callback)
	{
		SytadexLog.d("sytadexGetOtpNo");
		JSONObject jsObject = new JSONObject(); 
	 	try {
	 		jsObject.put("isuDivCd", isuDivCd);
	 		jsObject.put("aprvData", aprvData);
	 		jsObject.put("funcCd", funcCd);
	 		jsObject.put("cntYn", cntYn);
	 	} catch (JSONException e) {
	 		// A failed put is only logged, and the request is sent anyway.
	 		e.printStackTrace();
		}
	 	 	
	 	 NetworkManager.getInstance().requestData(context, url, jsObject, new NetworkManager.OnDataListener() {
	     	 @Override
	     		 public void onSuccess(JSONObject data) throws JSONException {
	         	 SytadexLog.d("OTP : "+data.toString());
	         	 // If otpNo is missing, getString throws. The handler then reports ES01, and
	         	 // onError below sends ES99.
	         	 String otpNo = data.getString("otpNo");
	     		 // An empty OTP produces no callback, so in that case the page hears nothing.
	     		 if (!otpNo.equals("")){
	     			// JSONObject.quote escapes the value and wraps it in double quotes, so the OTP
	     			// is passed as a valid JavaScript string literal.
	     			final String jsData = "javascript:"+callback+"("+JSONObject.quote(otpNo)+");";
					webView.evaluateJavascript(jsData, new ValueCallback<String>() { //안드로이드 버전 19부터 사용가능
					@Override
					public void onReceiveValue(String value) {
						SytadexLog.d("onReceiveValue value="+value);
					}
				});
				}
	     	 }

	     	 @Override
        	     public void onError(String errorCode, String errorMsg) {
	     		 // Network errors and parse errors alike reach the same callback as ES99.
	     		 String resultCode = "ES99";
	     		 final String result = "javascript:"+callback+"('"+resultCode+"');";
					webView.evaluateJavascript(result, new ValueCallback<String>() { //안드로이드 버전 19부터 사용가능
					@Override
					public void onReceiveValue(String value) {
						SytadexLog.d("onReceiveValue value="+value);
					}
				});
						return;
	     	 }
	  	 });
	} 
	
	@android.webkit.JavascriptInterface
	public void sytadexConfirmOtp(final String url, final String isuSeqNo, final String callback)
	{
		SytadexLog.d("sytadexConfirmOtp");
	 	JSONObject jsObject = new JSONObject(); 
	 	try {
	 		// The body holds only isuSeqNo; a failed put is only logged.
	 		jsObject.put("isuSeqNo", isuSeqNo);
	 	} catch (JSONException e) {
	 		e.printStackTrace();
		}
	 		 	
	 	NetworkManager.getInstance().requestData(context, url, jsObject, new NetworkManager.OnDataListener() {
		    @Override
		 	public void onSuccess(JSONObject data) throws JSONException {
		        SytadexLog.d("OTP : "+data.toString());
		        String rtnCd = data.getString("rtnCd");
		        // Only N0000 is passed through; every other server code becomes ES99, the same
		        // value sent on failure.
		        String resultCode = rtnCd.equals("N0000") ? rtnCd : "ES99";
		    	     final String jsData = "javascript:"+callback+"('"+resultCode+"');";
					webView.evaluateJavascript(jsData, new ValueCallback<String>() { //안드로이드 버전 19부터 사용가능
					@Override
					public void onReceiveValue(String value) {
						SytadexLog.d("onReceiveValue value="+value);
					}
				});
		    }
		
		    @Override
		    public void onError(String errorCode, String errorMsg) {
	        	String resultCode = "ES99";
	    	    String jsData = "javascript:"+callback+"('"+resultCode+"');";
					webView.evaluateJavascript(jsData, new ValueCallback<String>() { //안드로이드 버전 19부터 사용가능
					@Override
					public void onReceiveValue(String value) {
						SytadexLog.d("onReceiveValue value="+value);
					}
				});
			}
		});

	 }
}
