/*
 * Performs one form-encoded HTTP POST on its own thread and reports the outcome to a Handler as a
 * Message. The form map becomes the request body. A 200 reply is read in full and parsed as a JSON
 * object, with the request url added. Other statuses, and any exception, are reported with the
 * distinct what codes that NetworkManager.DataHandler understands. Each run sends at most one
 * message.
 */
package com.sytadex.stampcard.wallet.network;

import android.os.Handler;
import android.os.Message;

import com.norletro.sytadex.service.sdk.util.Base64Coder;
import com.sytadex.stampcard.wallet.web.ESLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class NetworkThread extends Thread {

    private static final String USER_AGENT = "SmartCode (Android)";

    private final String url;
    private final Map<String,String> formData;
    private final Handler handler;

    public NetworkThread(final String url, final Map<String,String> data, final Handler handler) {
        this.url = url;
        this.formData = data;
        this.handler = handler;
    }

    public void run() {

        URL aURL = null;
        HttpURLConnection conn = null ;

        try {
            aURL = new URL(url);
            conn = (HttpURLConnection) aURL.openConnection();

            if(conn != null) {
                // Only the connect phase is bounded, to 10 seconds; no read timeout is set.
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                // Authorizes with HTTP Basic, whose value is the Base64 encoding of an id:secret
                // pair.
                conn.setRequestProperty("Authorization", "Basic " + Base64Coder.encodeString("YOUR_CLIENT_ID:YOUR_CLIENT_SECRET"));

                conn.setDoOutput(true);
                conn.setDoInput(true);

                OutputStream os = conn.getOutputStream();

                // formData must be non-null; a null map or a null value throws here or in
                // URLEncoder, and that is reported as what -1.
                Set<String> keys = formData.keySet();
                Iterator<String> keyIter = keys.iterator();

                // Build the form body as key=value pairs joined by '&'
                String content = "";
                // Pairs are joined in map iteration order with no trailing '&'; keys and values
                // are URL-encoded. Example: {a=1,b=x&y} gives "a=1&b=x%26y".
                while(keyIter.hasNext()) {
                    String key = keyIter.next();
                    String value = URLEncoder.encode(formData.get(key), "UTF-8");
                    key = URLEncoder.encode(key, "UTF-8");
                    if(keyIter.hasNext()) {
                        content += key + "=" + value + "&";
                    } else {
                        content += key + "=" + value;
                    }
                }

                // The body is written before getResponseCode, which sends the request and waits
                // for the status line.
                os.write(content.getBytes("UTF-8"));
                os.flush();

                int respCode = conn.getResponseCode();
                if (respCode == 200) {

                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] byteBuffer = new byte[1024];
                    byte[] byteData = null;
                    int nLength = 0;

                    while((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                        baos.write(byteBuffer, 0, nLength);
                    }
                    byteData = baos.toByteArray();

                    // Decoded with the platform default charset, which is UTF-8 on Android; a body
                    // that is not a JSON object throws and becomes what -1.
                    String response = new String(byteData);

                    JSONObject jsonRoot = new JSONObject(response);
                    // The url is added so the receiver can tell which call the reply came from; a
                    // url key already in the reply is overwritten.
                    jsonRoot.put("url", url);

                    Message message = Message.obtain(handler, 1);
                    message.obj = jsonRoot;
                    message.sendToTarget();
                }
                else {
                    ESLog.d("HTTP returned :  " + respCode + "\nFOR : " + aURL + ":" + content);
                    Message message = Message.obtain(handler, -2);
                    // arg1 carries the HTTP status, for example 404; DataHandler does not read it.
                    message.arg1 = respCode;
                    message.sendToTarget();
                }

            }


        } catch (Exception e) {
            ESLog.d("NetworkThread", "Error accessing book search", e);
            Message message = Message.obtain(handler, -1);
            // obj carries the exception itself, so a receiver can inspect the cause.
            message.obj = e;
            message.sendToTarget();
        }
    }
}
