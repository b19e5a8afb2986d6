/*
 * Initializes a stamp-authentication SDK and serves its settings from shared static state.
 * initSytadexLib derives an encryption key from the package name and stores the context and
 * listener. It then either replays a cached init response from SharedPreferences, if that
 * response's expiry time has not passed, or posts an encrypted device payload to AUTH_SERVER_URL.
 * handleInitResponse checks that the app's package is listed and applies the server's pattern
 * flags, dot-count thresholds, DPI values and message override; it then notifies the listener and
 * caches a fresh response. Static getters expose these settings, while a singleton instance holds
 * the device id, error messages and location used to build signed payloads.
 */
package com.norletro.sytadex.service.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.norletro.sytadex.service.sdk.util.AES;
import com.norletro.sytadex.service.sdk.util.SecureUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 기능을 제공하는 클래스
 *
 */
public class SytadexManager {
    /**
     * Keys looked up in the "result" object of the init response by handleInitResponse; each is
     * applied only when present.
     */
    protected final String STAMP_PATTERN_TYPE = "ptnTyp";   // 스탬프 간편 인증 허용 패턴 정보 전달받을 키값
    protected final String XDPI = "xdpi";                   // 인식률을 위해 xdpi 값을 받을 키값
    protected final String YDPI = "ydpi";                   // 인식률을 위해 ydpi 값을 받을 키값
    protected final String EXPO_MESSAGE = "expoMsg";        // 전송메시지를 6번 에러 메시지로 대체함
    protected final String EXCEPT_MODEL = "excptModlYn";    // 제외 모델 여부를 받을 기준 키값

    /**
     * Keys for the four dot-count thresholds; handleInitResponse accepts a value for each only
     * when it is greater than 1, otherwise the static default stays.
     */
    protected final String LOG_HANDLE_DOT_COUNT = "logTrsmDotCnt";      // 로그 전송 허용 점 개수
    protected final String TOUCH_DETECT_DOT_COUNT = "tchDtectDotCnt";       // 터치 인식 허용 점 개수
    protected final String ALLOW_AUTH_DOT_COUNT = "authProcDotCnt";    // 영역 내 점 데이터 허용 점 개수
    protected final String SHOW_MSG_DOT_COUNT = "efectAplyDotCnt";     // 메시지 허용 점 개수

    /**
     * Sent as the "version" field of every payload from encryptStampData and also hashed into its
     * "c" check value.
     */
    static String protocolVersion = "070101";

    protected static boolean bSytadexInitSuccess = false;

    protected static final boolean LOG_FLAG = false;

    /**
     * 스탬프 처리 결과를 전달할 콜백 스크립트 함수의 이름 입니다.
     */
    protected static String onStampCallbackScriptName;

    /**
     * 스탬프 처리 중 오류를 전달할 콜백 스크립트 함수의 이름 입니다.
     */
    protected static String onStampErrorCallbackScriptName;

    /**
     * sytadex service platform API 이용 정보를 받아오는 초기화 서버의 url 입니다.
     */
    protected static String AUTH_SERVER_URL;

    /**
     * sytadex service platform 의 로그 서버 url 입니다.
     */
    protected static String LOG_SERVER_URL;

    /**
     * sytadex service platform API 이용 시 발행한 서비스 키값입니다.
     */
    protected static String API_KEY;

    /**
     * sytadex service platform API 를 이용하는 단말 유형 값 입니다.
     */
    protected static String EQUIP_TYPE;

    /**
     * sytadex service platform 의 결과 메시지 표시를 원하는 언어 설정값으로 아래와 같이 구분합니다.
     * <ul>
     * <li>ko : 한국어
     * <li>en : 영어
     * <li>ja : 일본어
     * <li>zh : 중국어(번체)
     * <li>cn : 중국어(간체)
     * </ul>
     *
     */
    protected static String LANG_CODE;           //  언어코드

    protected static final String TOUCH_LOG_TYPE_STAMP = "1";
    protected static final String TOUCH_LOG_TYPE_NOT_STAMP = "2";

    // 디버깅을 위한 상수
    protected static final String LOG_TAG = "sytadexServicePlatformSdk";

    /**
     * Also fixes the size of patternTypeFlags and the number of pattern digits (0 to 4) scanned
     * from the ptnTyp string.
     */
    protected static int MAX_POINT_COUNT = 5;                       //  인증패턴 최대 가능한 점의 개수
    protected static int DADAC_TIME_INTERVAL_GAP = 5;               //  다닥정보구문 시간데이터 비교를 위한 시간 간격
    protected static final String RESULT_CODE_NOMAL = "0000";       // api 결과 정상 성공

    /**
     * 초기화 시 전달받은 패턴 타입별 허용 여부 배열 (인덱스 = 패턴 타입)
     */
    private static boolean[] patternTypeFlags = new boolean[MAX_POINT_COUNT];

    protected static boolean bSytadexStampInitSuccess = false;       //  sytadex service API 내부적으로 분석서비스에 사용될 초기화정보 처리 결과

    protected static String sytadexInitResultString;                 //  sytadex service API 초기화 결과 문자열

    static Context context = null;                                  //  클래스에서 사용할 상태값 저장용 공용 Context

    private static float xDpi = 0;                                  //  인식율을 위해 사용될 x
    private static float yDpi = 0;

    private static boolean enabled = false;
    /**
     * Empty until initSytadexLib derives it from the package name; encryptStampData uses it as the
     * AES key for the "p" field.
     */
    private static String encryptionKey = "";
    private static boolean exceptModel = false;
    protected static String _mcc = "";          //  단말의 MCC
    protected static String _mnc = "";          //  단말의 MNC
    protected static String _lac = "";          //  단말의 현재 접속중인 3G통신국의 LAC 값
    protected static String _cellId = "";       //  단말의 현재 접속중인 3G통신국의 Cell Id 값
    protected static String _netTyp = "";       //  단말의 현재 접속중인 통신망 유형

    protected static String _baseStationId = "";        //  WiFi 접속시 사용할 키
    protected static String _baseStationLat = "";
    protected static String _baseStationLng = "";

    /**
     * These four defaults apply until a cached or fresh init response supplies a value above 1 for
     * the matching key.
     */
    private static int touchDetectDotCount = 3;                     //  터치 인식 허용 점의 개수
    private static int allowAuthDotCount = 5;                       //  승인 처리 할 수 있는 최소 점의 개수
    private static int logHandleDotCount = 3;                       // 로그 전송 허용 점의 개수
    private static int showMsgDotCount = 3;                     // 화면용 메시지 처리 점의 개수

    /**
     * Filled lazily by getErrorMsg in the language set by LANG_CODE; an ES06 entry can be replaced
     * by the server's expoMsg.
     */
    private HashMap errorMessages = null;

    private double latPoint;                                        // sytadex 사용자 인증 처리 시각의 위치정보(위도)
    private double lngPoint;                                        // sytadex 사용자 인증 처리 시각의 위치정보(경도)

    /**
     * Cached after the first getDeviceId call, so later calls return the same value even when it
     * was a random UUID.
     */
    private String deviceId = "";                                   // sytadex 단말 고유 인식번호 (단말고유번호 : IMEI, ANDROID DEVICE ID 등 )

    /**
     * Set by initSytadexLib; handleInitResponse reports OnInit or OnInitError through it and skips
     * the report when it is null.
     */
    static OnSytadexManagerListener listener = null;
    private static SytadexManager instance = null;

    /**
     * Pattern type 0 starts out allowed; a ptnTyp value in the init response later sets every
     * flag, index 0 included.
     */
    protected SytadexManager() {
        patternTypeFlags[0] = true;
    }

    /**
     * SDK를 초기화한다. 캐시된 초기화 정보가 유효하면 그것을 사용하고, 그렇지 않으면 초기화 서버에 요청한다.
     * @param context
     * @param listener
     */
    public static void initSytadexLib(Context context, OnSytadexManagerListener listener) {
        try {
            // The key comes from AES.encrypt applied to the package name and its Base64 form, so
            // every install of the same package derives the same key. If this fails, the exception
            // is only printed and the previous key (initially empty) stays.
            String encodedPackageName = Base64.encodeToString(context.getPackageName().getBytes("UTF-8"), Base64.NO_WRAP);
            String encryptKey = AES.encrypt(context.getPackageName(), encodedPackageName);

            setEncryptionKey(encryptKey);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The context must be stored before loadData, which returns an empty string while context
        // is null and would make every start look uncached.
        SytadexManager.context = context;
        SytadexManager.listener = listener;

        // The cache uses two preference entries per API key: the expiry time in milliseconds under
        // API_KEY, and the raw response JSON under API_KEY + "data". API_KEY must therefore be set
        // before this call.
        String cacheKey = API_KEY;
        String cacheDataKey = API_KEY + "data";

        String cacheData = getInstance().loadData(cacheDataKey);
        String cacheTimeString = getInstance().loadData(cacheKey);

        long cacheTime = cacheTimeString == null || cacheTimeString.equals("") ? 0 : Long.parseLong(cacheTimeString);
        long now = System.currentTimeMillis();

        // The cache is used only when both entries are non-empty and the stored expiry is not
        // earlier than now. For example, an expiry of 1000 ms ahead replays the cached JSON
        // without any network request.
        if(cacheData != null && !cacheData.equals("") &&
                cacheTimeString != null && !cacheTimeString.equals("") && cacheTime >= now) {
            applyJsonResult(cacheData);
            return;
        }

        // The device payload is "equipNo=<id>&modlNm=<model>", encrypted and signed by
        // encryptStampData, with the key, language and equipment type added in the clear.
        ArrayList nvps = new ArrayList();
        JSONObject jsonObject = null;
        nvps.add(new AbstractMap.SimpleEntry("equipNo", getInstance().getDeviceId()));
        nvps.add(new AbstractMap.SimpleEntry("modlNm", Build.MODEL ));

        try {
            jsonObject = getInstance().encryptStampData(nvps);
            jsonObject.put("key", API_KEY);
            jsonObject.put("lang", LANG_CODE);
            jsonObject.put("equipTyp", EQUIP_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The old cache values are handed to InitResultListener together with the request.
        NetworkManager.getInstance().requestData(
                SytadexManager.context, AUTH_SERVER_URL, jsonObject,
                new InitResultListener(cacheData, cacheTimeString));
    }

    private static void setEncryptionKey(String key) {

        SytadexLog.d("setkey");

        SytadexManager.encryptionKey = key;
    }


    /**
     * Cached responses go through the same handler as network ones, with isFromCached true so they
     * are not re-saved and their expiry is not extended.
     */
    static void applyJsonResult(String jsonString) {
        try {
            JSONObject result = new JSONObject(jsonString);
            getInstance().handleInitResponse(result, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Lazy double-checked singleton; the lock is taken only while no instance exists.
     */
    protected static SytadexManager getInstance() {
        if(instance == null) {
            synchronized (SytadexManager.class) {
                if(instance == null) {
                    instance = new SytadexManager();
                }
            }
        }
        return instance;
    }

    /**
     * Unlike getInstance(), this overload replaces the shared static context on every call, even
     * when the instance already exists.
     */
    protected static SytadexManager getInstance(Context context) {
        SytadexManager.context = context;
        if(instance == null) {
            synchronized (SytadexManager.class) {
                if(instance == null) {
                    instance = new SytadexManager();
                }
            }
        }
        return instance;
    }

    /**
     * 초기화 응답을 분석하여 설정값을 반영하고, 캐시되지 않은 응답이면 저장한다.
     */
    final void handleInitResponse(JSONObject result, boolean isFromCached) {

        try {
            // A missing "result" or "rec" key throws JSONException and ends in the outer catch,
            // which reports code 9999.
            JSONObject resultObject = result.getJSONObject("result");
            SytadexLog.d("SB4010.action Result : " + resultObject.toString());

            JSONArray apps = resultObject.getJSONArray("rec");
            if (apps == null) {
                if(listener != null) {
                    listener.OnInitError("ES04", getErrorMsg("ES04"));
                }
                return;
            }

            String packageName = context.getPackageName();
            // The app is enabled only if some rec entry has an appId equal to this package name;
            // the first match stops the scan.
            for (int index = 0; index < apps.length(); index++) {
                JSONObject app = apps.getJSONObject(index);

                String thisAppId = app.getString("appId");

                if (thisAppId != null && thisAppId.equals(packageName)) {
                    enabled = true;
                    break;
                }
            }

            if (!enabled) {
                if(listener != null) {
                    listener.OnInitError("ES04", getErrorMsg("ES04"));
                }
                return;
            }

            // On excptModlYn "Y" the model is flagged and ES03 is reported, but processing
            // continues. The listener therefore receives OnInitError("ES03") and later OnInit.
            if(resultObject.has(EXCEPT_MODEL)) {
                String exceptModelStr =  resultObject.getString(EXCEPT_MODEL);
                if(exceptModelStr != null && exceptModelStr.equals("Y")) {
                    exceptModel = true;
                    if(listener != null) {
                        listener.OnInitError("ES03", getErrorMsg("ES03"));
                    }
                }
            }

            // Each digit 0 to 4 found anywhere in the string enables that pattern type. For
            // example, "013" gives flags true, true, false, true, false.
            if (resultObject.has(STAMP_PATTERN_TYPE)) {
                String pTypeStr = resultObject.getString(STAMP_PATTERN_TYPE);

                for (int i = 0; i < MAX_POINT_COUNT; ++i) {
                    patternTypeFlags[i] = pTypeStr.indexOf(String.valueOf(i)) > -1;
                }
            }

            // A value of 1 or less is ignored. For example, tchDtectDotCount 1 leaves the default
            // of 3, while 4 replaces it.
            if(resultObject.has(TOUCH_DETECT_DOT_COUNT) && !resultObject.isNull(TOUCH_DETECT_DOT_COUNT)) {
                int tCount = resultObject.getInt(TOUCH_DETECT_DOT_COUNT);
                if(tCount > 1) {
                    touchDetectDotCount = tCount;
                }
            }

            if(resultObject.has(ALLOW_AUTH_DOT_COUNT) && !resultObject.isNull(ALLOW_AUTH_DOT_COUNT)) {
                int tCount = resultObject.getInt(ALLOW_AUTH_DOT_COUNT);
                if(tCount > 1) {
                    allowAuthDotCount = tCount;
                }
            }

            if(resultObject.has(LOG_HANDLE_DOT_COUNT) && !resultObject.isNull(LOG_HANDLE_DOT_COUNT)) {
                int tCount = resultObject.getInt(LOG_HANDLE_DOT_COUNT);
                if(tCount > 1) {
                    logHandleDotCount = tCount;
                }
            }

            if(resultObject.has(SHOW_MSG_DOT_COUNT) && !resultObject.isNull(SHOW_MSG_DOT_COUNT)) {
                int tCount = resultObject.getInt(SHOW_MSG_DOT_COUNT);
                if(tCount > 1) {
                    showMsgDotCount = tCount;
                }
            }

            if(resultObject.has(EXPO_MESSAGE) && !resultObject.isNull(EXPO_MESSAGE)) {
                String msg = resultObject.getString(EXPO_MESSAGE);
                if(msg != null && !msg.equals("")) {
                    // Building the default map first means the later lazy build cannot overwrite
                    // the server's ES06 text with the language default.
                    if(errorMessages == null) {
                        getErrorMsg("ES06");
                    }
                    errorMessages.put("ES06", msg);
                }
            }

            // getString throws when xdpi or ydpi is absent, so both keys are required; a missing
            // one leads to a 9999 error before OnInit.
            String sx = resultObject.getString(XDPI);
            String sy = resultObject.getString(YDPI);

            if (sx != null && !sx.equals("")) {
                xDpi = (float) resultObject.getDouble(XDPI);
            }

            if (sy != null && !sy.equals("")) {
                yDpi = (float) resultObject.getDouble(YDPI);
            }


            SytadexLog.d("DPI : (" + sx + "," + sy + ")"
                    + "\n" +
                    "터치 인식 허용 점수 : " + touchDetectDotCount + "점 이상" + "\n" +
                    "승인처리 점수 : " + allowAuthDotCount + "점 이상" + "\n" +
                    "로그 전송 점수 : " + logHandleDotCount + "점 이상" + "\n" +
                    "메시지 점수 : " + showMsgDotCount + "점 이상" + "\n" +
                    "전송메시지 : " + getErrorMsg("ES06"));
            // OnInit fires before the response is cached, so a caching failure cannot stop
            // initialization from being reported.
            if (listener != null) {
                listener.OnInit();
            }

            try {

                // Caching happens only for network responses with a non-empty refshRate, given in
                // days. A missing refshRate throws JSONException, which the inner catch swallows,
                // so nothing is saved.
                if (!isFromCached && resultObject.getString("refshRate") != null && !resultObject.getString("refshRate").equals("")) {
                    int cacheDay = Integer.parseInt(resultObject.getString("refshRate"));

                    long now = System.currentTimeMillis();

                    int second = 1000;
                    int minute = second * 60;
                    int hour = minute * 60;
                    // The cast to long happens before multiplying, so large day counts do not
                    // overflow int. For example, refshRate "2" gives 2 * 24 * 3,600,000 =
                    // 172,800,000 ms added to now.
                    long milliSecondPerDay = (long) cacheDay * 24 * hour;

                    long cacheDate = now + milliSecondPerDay;

                    // The expiry is stored as a decimal string, which initSytadexLib reads back
                    // with Long.parseLong and compares against the current time.
                    getInstance().saveData(API_KEY, Long.toString(cacheDate));
                    getInstance().saveData(API_KEY + "data", result.toString());
                }
            } catch (JSONException e) {

            }

        } catch (Exception e) {
            // Any other failure here reports code 9999 with the exception message. This includes a
            // refshRate that is not an integer, in which case OnInit has already been called.
            e.printStackTrace();
            if(listener != null) {
                listener.OnInitError("9999", e.getMessage());
            }
        }
    }


    /**
     * 초기화 시 전달받은 정보에서 해당 패턴 타입이 허용되는지 여부를 반환한다.
     *
     * @param patternType  패턴 타입
     * @return boolean  허용된 패턴 타입이면 true, 그렇지 않으면 false
     */
    protected static boolean allowPatternType(int patternType) {
        // Types of MAX_POINT_COUNT or more return false; the type must not be negative, since
        // there is no lower bound check before indexing.
        if (patternType < MAX_POINT_COUNT) {
            return patternTypeFlags[patternType];
        }
        return false;
    }


    protected static int getTouchDetectDotCount() {
        return touchDetectDotCount;
    }

    protected static int getAllowAuthDotCount() {
        return allowAuthDotCount;
    }

    protected static int getLogHandleDotCount() {
        return logHandleDotCount;
    }

    protected static int getShowMsgDotCount() {
        return showMsgDotCount;
    }

    protected static Context getContext() {
        return context;
    }

    protected static float getXdpi() {
        return xDpi;
    }

    protected static float getYdpi() {
        return yDpi;
    }

    protected static boolean isEnabled() {
        return enabled;
    }

    protected static boolean isExceptModel() {
        return exceptModel;
    }

    /**
     * Both strings must parse as doubles; setLocation throws NumberFormatException otherwise.
     */
    public static void setLoc(String lat, String lng) {
        getInstance().setLocation(lat, lng);
    }

    /**
     * 앱 서명의 SHA 해시를 Base64 문자열로 반환한다.
     */
    protected static String getKeyHash(final Context context) {
        PackageInfo packageInfo = null;
        try {
            // Only the first signature is hashed, since the loop returns on its first pass. "SHA"
            // selects SHA-1, and Base64.DEFAULT ends the result with a newline. If the package is
            // not found, an empty string is returned.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    return Base64.encodeToString(md.digest(), Base64.DEFAULT);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }

    public interface OnSytadexManagerListener {
        void OnInit();
        void OnInitError(String code, String message);
    }

    protected void enQueueLog(final Context context, int count, final boolean useMagicFinger, final String type) {

        // 기록 처리 조건 : 설정한 횟수 이상일 때 기록
        if (count < logHandleDotCount) {
            return;
        }

        // 1. 현재 시간 저장
        final String dateTimeString = formatTimestamp();

        SytadexLog.d("LOG -- max Count : " + count + " Magic Finger : " + useMagicFinger + " code : " + type);
        try {
            // 2. 터치 로그 처리 작업 실행
            Thread logThread = new Thread(new TouchLogTask(this, type, count, useMagicFinger, dateTimeString));
            // run() executes TouchLogTask on the calling thread, and any exception it throws is
            // discarded by the empty catch.
            logThread.run();
        } catch (Exception ex) {

        }
    }

    /**
     * 전달받은 데이터를 암호화하고 검증값과 함께 JSON 객체로 구성한다.
     * @param nvps
     * @return
     * @throws JSONException
     */
    protected JSONObject encryptStampData(ArrayList nvps) throws JSONException {
        String data = formDataToString(nvps);

        // version
        String version = protocolVersion;

        String equipmentID = getDeviceId();

        long ts = System.currentTimeMillis();
        // The salt is the current time in milliseconds as decimal text; it is prefixed to the
        // plaintext and also hashed into "s" and "c".
        String salt = String.valueOf(ts);

        MessageDigest md = SecureUtil.newDigest();
        md.update((salt + equipmentID).getBytes());
        // digest() resets the MessageDigest, so each later update sequence starts a new hash. "s"
        // is the hex of hash(salt + deviceId).
        byte[] key = md.digest();

        md.update(SecureUtil.newDigest().digest(key));
        md.update((version).getBytes());
        byte[] iv = md.digest();

        String p = "";
        try {
            // If AES encryption fails, the exception is printed and "p" is sent as an empty string
            // while "s" and "c" are still computed.
            p = AES.encrypt(salt + data, encryptionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The check value is hash(salt + data + key + version), since digest(bytes) adds the
        // version bytes before finishing.
        md.update(salt.getBytes());
        md.update(data.getBytes());
        md.update(key);

        byte[] c = md.digest(version.getBytes());

        String s = SecureUtil.tohex(key);
        String c1 = SecureUtil.tohex(c);

        JSONObject stampData = new JSONObject();
        stampData.put("version", version);
        stampData.put("s", s);
        stampData.put("p", p);
        stampData.put("c", c1);

        return stampData;
    }

    /**
     * 키/값 목록을 key=value&key=value 형태의 문자열로 만든다.
     *
     * @return String
     */
    protected String formDataToString(ArrayList nvps) {
        String op = "";

        for (int i = 0; i < nvps.size(); ++i) {
            // No separator precedes the first pair and "&" precedes each later one. For example,
            // [(equipNo, A), (modlNm, B)] gives "equipNo=A&modlNm=B", and an empty list gives "".
            // Keys and values are not URL-encoded.
            op = i == 0 ? "" : op + "&";
            op = op + ((AbstractMap.SimpleEntry) nvps.get(i)).getKey() + "=" + ((AbstractMap.SimpleEntry) nvps.get(i)).getValue();
        }

        return op;
    }

    /**
     * sytadex Lab service platform 을 이용하는 현재 단말 고유번호의 값을 반환한다.<br>
     * Android 버전의 경우 기기고유번호(IMEI 등), ANDROID_ID 순으로 값이 있는 항목을 사용한다.
     *
     * @return String (고유 번호 이용 불가 시 난수 생성하여 반환)
     */
    protected String getDeviceId() {
        // Requires a non-null static context; the id is looked up only once, then served from the
        // field.
        if (deviceId.equals("")) {

            // The telephony id is read only when READ_PHONE_STATE is granted; otherwise the lookup
            // falls through to ANDROID_ID.
            if (context.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE",
                    context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                if (tManager != null && tManager.getDeviceId() != null) {
                    deviceId = tManager.getDeviceId().trim();
                }
            }

            SytadexLog.d("EQUIP NO - TelephonyManager : " + deviceId);

            if (deviceId.equals("")) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            }

            SytadexLog.d("EQUIP NO - Android ID : " + deviceId);

            // 여러 단말에서 중복되는 ANDROID_ID 값이거나 값이 없으면 난수를 사용한다.
            if ("9774d56d682e549c".equals(deviceId) || "".equals(deviceId)) {
                deviceId = UUID.randomUUID().toString();
            }
        }

        return deviceId;
    }

    /**
     * 설정된 언어의 오류 메시지를 반환한다. 해당 코드가 없으면 빈 문자열을 반환한다.
     * @param code
     * @return
     */
    protected String getErrorMsg (String code) {
        // The map is built once per instance from LANG_CODE at first use, so later LANG_CODE
        // changes do not rebuild it. An unrecognized or null language leaves the map empty, and
        // every code then returns "".
        if(errorMessages == null) {
            errorMessages = new HashMap();


            if(LANG_CODE != null && LANG_CODE.equals("ko")) {
                errorMessages.put("ES01", "네트워크 연결이 원활하지 않습니다. 3G, LTE 또는 Wifi 연결을 확인해주세요.");
                errorMessages.put("ES02", "sytadex Stamp서비스가 지원하지 않는 브라우저입니다. 이용에 불편을 드려 죄송합니다.");
                errorMessages.put("ES03", "sytadex Stamp 서비스가 지원되지 않는 휴대폰 단말입니다. 대체인증수단을 이용해주세요.");
                errorMessages.put("ES04", "App ID가 올바르지 않아 SDK를 사용할 수 없습니다. 초기화를 다시 시도해 주시기 바랍니다.");
                errorMessages.put("ES05", "SDK가 정상적으로 초기화되지 않아 SDK 사용할 수 없습니다.");
                errorMessages.put("ES06", "정확한 승인을 위해 도장을 1초간 지그시 눌러 다시 찍어주세요.");
                errorMessages.put("ES07", "인증 중입니다. 결과를 확인한 후 도장을 찍어주세요.");
                errorMessages.put("ES08", "화면을 세로방향으로 돌려서 도장을 찍어주세요.");
            } else if(LANG_CODE != null && LANG_CODE.equals("en")) {
                errorMessages.put("ES01", "No network connection found. Try again after connecting to Wi-Fi or your mobile data network.");
                errorMessages.put("ES02", "Not supported browser. Sorry for any inconvenience.");
                errorMessages.put("ES03", "The device does not support sytadex stamp service. Please try the alternative authentication method.");
                errorMessages.put("ES04", "Cannot use\u00a0the\u00a0service\u00a0due to invalid App ID.\u00a0Please contact the administrator.");
                errorMessages.put("ES05", "SDK is not successfully initialized for use.");
                errorMessages.put("ES06", "Please gently press the stamp 1 second for accurate certification.");
                errorMessages.put("ES07", "In progress. Please put\u00a0the stamp after see the result.");
                errorMessages.put("ES08", "Rotate the screen to display height-wise for stamping.");
            } else if(LANG_CODE != null && LANG_CODE.equals("ja")) {
                errorMessages.put("ES01", "接続中のネットワークがありません Wi-Fiかモバイルデータを実行してからリトライしてください。");
                errorMessages.put("ES02", "支援しないブラウザです 利用に不便をお掛けして申し訳ありません。");
                errorMessages.put("ES03", "申し訳ございませんがこの端末はサービスを利用できない端末となります。 代替認証をご利用ください。");
                errorMessages.put("ES04", "App IDが正しくないため SDKはご利用いただけません。 初期化を実施し、再度お試しください。");
                errorMessages.put("ES05", "SDKが正常に初期化されず、SDK使用できません。");
                errorMessages.put("ES06", "正確な承認のために再入力が必要です 改めて押してください。");
                errorMessages.put("ES07", "認証中です。結果を確認した後スタンプをください。");
                errorMessages.put("ES08", "縦方向の画面でスタンプを押してください。");
            } else if(LANG_CODE != null && LANG_CODE.equals("zh")) {
                errorMessages.put("ES01", "網路無法連線，請連上 WI-FI 或行動數據後再試一次");
                errorMessages.put("ES02", "無法支援此瀏覽器，造成您的困擾我們深感抱歉");
                errorMessages.put("ES03", "Sytadex 智慧印章並不支援這個裝置，請改用替代方式來驗證。");
                errorMessages.put("ES04", "無效的 App ID，請聯繫系統管理員");
                errorMessages.put("ES05", "SDK 啟動失敗，請重新開啟 App");
                errorMessages.put("ES06", "蓋章時請維持一秒鐘，以取得更精確的資訊");
                errorMessages.put("ES07", "處理中，請等待結果出現後再蓋章");
                errorMessages.put("ES08", "要蓋章時，請旋轉螢幕成為直立方向");
            } else if(LANG_CODE != null && LANG_CODE.equals("cn")) {
                errorMessages.put("ES01", "无法连接网络，请确认WI-FI或者移动网络。");
                errorMessages.put("ES02", "不支持的浏览器，给您带来不便深感抱歉。");
                errorMessages.put("ES03", "不支持的手机型号，请使用其他应急认证方法。");
                errorMessages.put("ES04", "无效的APP ID，请联系管理员。");
                errorMessages.put("ES05", "SDK初始化失败，请重新启动APP。");
                errorMessages.put("ES06", "盖章时请维持一秒钟，以便获取更精准的信息。");
                errorMessages.put("ES07", "处理中，请稍后再试。");
                errorMessages.put("ES08", "请将屏幕转为竖屏盖章。");
            }


        }

        String msg = (String) errorMessages.get(code);
        return msg == null ? "" : msg;
    }

    protected double getLatPoint() {
        return latPoint;
    }

    protected double getLngPoint() {
        return lngPoint;
    }

    private String formatTimestamp() {
        // Produces a 14-digit local-time string such as 20240131235959, in the device's default
        // time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        return formatter.format(System.currentTimeMillis());
    }


    /**
     * Returns an empty string both when context is null and when the key was never saved, so
     * callers treat "" as absent.
     */
    public String loadData(String key) {
        if(context == null) {
            return "";
        }

        // Mode 0 is MODE_PRIVATE; loadData and saveData share the "sytadexCache" preference file.
        SharedPreferences saved = context.getSharedPreferences("sytadexCache", 0);
        String data = saved.getString(key, "");
        return data;
    }

    public void saveData(String key, String data) {
        if(context == null) {
            return;
        }

        SharedPreferences saved = context.getSharedPreferences("sytadexCache", 0);
        SharedPreferences.Editor editor = saved.edit();

        editor.putString(key, data);
        // commit() writes synchronously on the calling thread; its success result is not checked.
        editor.commit();
    }


    /**
     * A null argument makes Double.parseDouble throw, and a malformed string throws
     * NumberFormatException; neither is caught here.
     */
    protected void setLocation (String lat, String lng) {
        latPoint = Double.parseDouble(lat);
        lngPoint = Double.parseDouble(lng);
    }

}
