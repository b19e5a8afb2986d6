/*
 * Sends a JSON payload to a URL on a new NetworkThread and passes the outcome to an OnDataListener
 * through a Handler. requestData checks connectivity and the url, wraps the listener in a
 * ResponseHandler and starts the thread. The handler turns message what 1 into onSuccess with the
 * JSONObject from obj, and turns -1 or -2 into onError("ES01", "").
 */
package com.norletro.sytadex.service.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.norletro.sytadex.service.sdk.net.NetworkCheck;
import com.norletro.sytadex.service.sdk.net.NetworkThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 네트워크 코어
 * 
 *
 */
public class NetworkManager {
	
	/**
	 * Built with the no-argument Handler constructor, so it delivers on the Looper of the thread
	 * that calls requestData.
	 */
	private static class ResponseHandler extends Handler{

		OnDataListener listener = null;
		
		public ResponseHandler(OnDataListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -2:
				case -1: // 데이터 받아 오는 중 오류가 발생 한 경우
					if (listener != null) listener.onError("ES01","");
					break;
				case 1: // 통신 완료
					try {
						if (listener != null) listener.onSuccess((JSONObject)msg.obj);
					} catch (Exception e) {
						e.printStackTrace();
						if (listener != null) listener.onError("ES01","");
					}

					break;

				default:
			}
		}
	}

	private static NetworkManager instance;

	public static NetworkManager getInstance() {
		if (instance == null) {
			synchronized (NetworkManager.class) {
				instance = new NetworkManager();
			}
		}
		return instance;
	}
	
	/**
	 * Each requestData call overwrites this, so it refers only to the latest request's thread.
	 */
	private NetworkThread thread = null;

	public void requestData(Context context, String url, JSONObject jsObject, OnDataListener listener) {
		if (!NetworkCheck.isAvailable(context) || url == null) {
			listener.onError("ES01","");
			return;
		}
		ResponseHandler handler = new ResponseHandler(listener);
		// 입력파라미터 설정.
		// 이벤트 핸들러 설정.
		thread = new NetworkThread(url, jsObject, handler);
		// 쓰레드 시작
		thread.start();
	}

	public interface OnDataListener {

		public void onSuccess(JSONObject data) throws JSONException;


		public void onError(String errorCode, String errorMsg);
	}
}
