/*
 * Issues form POST requests on a background thread and turns each reply into a success or error
 * callback on an OnDataListener. requestData first checks connectivity; if the device is online
 * and a URL is given it starts a NetworkThread whose messages arrive at a DataHandler, and
 * otherwise it reports the network error code straight to the listener. The handler maps transport
 * failures to onError, or passes the parsed JSON to onDataHandleResults, which checks resCd before
 * handing the result object to onSuccess. The last server error code and message are kept in
 * static fields shared by all callers.
 */
package com.sytadex.stampcard.wallet.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sytadex.stampcard.wallet.network.NetworkCheck;
import com.sytadex.stampcard.wallet.network.NetworkThread;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {

    private static NetworkManager _instance = null;

    protected static final String ERROR_MSG_NETWORK_NA = "ネットワークが不安定です。接続状況を確認してください。";
    /**
     * The three network error constants hold the same code, and each is reported with
     * ERROR_MSG_NETWORK_NA, so a listener sees one code and message for every transport failure.
     */
    protected static final String ERROR_NETWORK_EXCEPTION = "A001";	// HTTPレスポンス異常
    protected static final String ERROR_NETWORK_HTTP_ERROR = "A001";	// HTTPステータス異常
    protected static final String ERROR_NETWORK_NA = "A001";			// ネットワーク状態が不安定
    protected static final String RESULT_CODE_NOMAL = "0000";			// 正常時の結果コード

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static NetworkManager getInstance(){
        if(_instance == null){
            synchronized(NetworkManager.class){
                _instance = new NetworkManager();
            }
        }
        return _instance;
    }

    private NetworkThread _networkThread = null;

    public interface OnDataListener {
        public void onSuccess(JSONObject jsonObject) throws Exception;
        public void onError(String code, String msg);
    }

    /**
     * Last error code and message, written by checkError and requestData and read by
     * onDataHandleResults; they are static, so every request shares them.
     */
    private static String errorCode = RESULT_CODE_NOMAL;
    private static String errorMsg = "";

    /**
     * Returns true only when resCd equals "0000"; any other code is stored, together with resMsg,
     * in the static error fields. A missing resCd or resMsg key throws JSONException, which
     * returns false without updating those fields, so the listener then receives whatever code and
     * message were stored before.
     */
    private static boolean checkError(JSONObject rootObject){
        try {
            String rtnCd = rootObject.getString("resCd");

            String msg = rootObject.getString("resMsg");

            if(!rtnCd.equals(RESULT_CODE_NOMAL)) {
                errorCode = rtnCd;
                errorMsg = msg;

                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Runs on the handler's thread. On success it unwraps the "result" object and, when the reply
     * has trxCd, copies trxCd and function into it as trxCd and func, so the listener gets them
     * alongside the payload. Exceptions from a missing key, or thrown by onSuccess, are printed
     * and swallowed, and no further callback follows them.
     */
    void onDataHandleResults(JSONObject rootObject, OnDataListener listener, boolean closeLoading){

        if(listener != null) {
            try {
                if(checkError(rootObject)) {

                    JSONObject jsonObjectResult = rootObject.getJSONObject("result");

                    if(rootObject.has("trxCd")) {
                        jsonObjectResult.put("trxCd", rootObject.getString("trxCd"));
                        jsonObjectResult.put("func", rootObject.getString("function"));
                    }

                    listener.onSuccess(jsonObjectResult);
                } else {
                    listener.onError(errorCode, errorMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
            }
        }
    }

    /**
     * Receives NetworkThread messages on the Looper of the thread that created it: what -2 means a
     * non-200 status, -1 means an exception, and 1 carries a parsed JSON reply.
     */
    public class DataHandler extends Handler {
        OnDataListener _listener = null;
        /**
         * When false, transport failures (-1 and -2) are dropped without any callback; requestData
         * always passes true.
         */
        boolean _errorCheck = false;
        boolean _closeLoading = true;
        public DataHandler(OnDataListener listener,
                           boolean errorCheck)
        {
            _listener = listener;
            _errorCheck = errorCheck;
            _closeLoading = true;
        }

        public DataHandler(OnDataListener listener,
                           boolean errorCheck,
                           boolean closeLoading)
        {
            _listener = listener;
            _errorCheck = errorCheck;
            _closeLoading = closeLoading;
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case -2:
                    if (_errorCheck && _listener != null){
                        _listener.onError(ERROR_NETWORK_HTTP_ERROR, ERROR_MSG_NETWORK_NA);
                    }
                    break;

                case -1:
                    if (_errorCheck && _listener != null){
                        _listener.onError(ERROR_NETWORK_EXCEPTION, ERROR_MSG_NETWORK_NA);
                    }
                    break;

                case 1 :
                    onDataHandleResults((JSONObject) msg.obj, _listener, _closeLoading);
                    break;

            }
        }
    }

    /**
     * Each call starts a new thread and overwrites _networkThread; earlier threads keep running
     * and still deliver to their own handlers. Results arrive later on the calling thread's
     * Looper, but when the device is offline or url is null, onError runs synchronously inside
     * this call.
     */
    public void requestData(Context context, String url, Map<String, String> formData, OnDataListener listener) {

        if(NetworkCheck.isAvailable(context) && url != null)
        {
            DataHandler handler = new DataHandler(listener, true);

            _networkThread = new NetworkThread(url, formData, handler);
            _networkThread.start();
        }
        else
        {
            errorCode = ERROR_NETWORK_NA;
            errorMsg = ERROR_MSG_NETWORK_NA;
            if (listener != null) {
                listener.onError(errorCode, errorMsg);
            }
        }
    }
}
