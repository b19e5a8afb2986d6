/*
 * Posts one JSON body to a URL on its own thread and reports the outcome to the Handler as a
 * Message. what 1 carries the parsed JSON reply in obj, what -2 carries the HTTP status in arg1,
 * and what -1 carries the exception in obj. The caller builds it with url, body and handler, then
 * starts it, and the handler's looper thread receives exactly one of these messages.
 */
package com.norletro.sytadex.service.sdk.net;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * JSON 요청을 POST 하고 결과를 handler 에 전달 (1: 응답 JSONObject, -2: 200 이외의 상태, -1: 예외)
 */
public class NetworkThread extends Thread {

	private final String url;
	private final JSONObject body;
	private final Handler handler;

	public NetworkThread(String url, JSONObject body, Handler handler) {
		this.url = url;
		this.body = body;
		this.handler = handler;
	}

	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// The 10000 ms limit covers only opening the connection; reading the reply has no
			// limit set here.
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			conn.setRequestProperty("Accept", "application/json");
			conn.setDoOutput(true);
			conn.setDoInput(true);

			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.flush();

			int respCode = conn.getResponseCode();
			// Only status 200 reads a body. Any other status, such as 404, is sent as what -2 with
			// that code, and its error body is never read.
			if (respCode == 200) {
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int nLength;
				while ((nLength = is.read(buffer, 0, buffer.length)) != -1) {
					baos.write(buffer, 0, nLength);
				}

				Message message = Message.obtain(handler, 1);
				// The reply must be a JSON object. A JSON array or a non-JSON body throws here, so
				// the handler gets what -1 instead of 1.
				message.obj = new JSONObject(new String(baos.toByteArray(), "UTF-8"));
				message.sendToTarget();
			} else {
				Message message = Message.obtain(handler, -2);
				message.arg1 = respCode;
				message.sendToTarget();
			}
		} catch (Exception e) {
			// Every failure lands here, whether it is a refused connection, a write error or a bad
			// JSON reply, and the exception itself goes in obj.
			Message message = Message.obtain(handler, -1);
			message.obj = e;
			message.sendToTarget();
		}
	}
}
