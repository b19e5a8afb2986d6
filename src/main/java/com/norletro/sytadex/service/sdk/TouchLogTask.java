/*
 * Builds a JSON touch log record and sends it to LOG_SERVER_URL through NetworkManager. The record
 * combines the touch details given to the constructor, the device and OS details, the cell network
 * values held in static SytadexManager fields, and the current latitude and longitude read from
 * the manager instance. Those static fields are read as they are when run executes, not when the
 * task is built.
 */
package com.norletro.sytadex.service.sdk;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a touch log to the log server
 */
class TouchLogTask implements Runnable {

    private final SytadexManager manager;

    private final String touchType; // 동작유형
    private final int dotCount; // 입력 좌표 갯수
    private final boolean fingerprintUsed; // 지문 활용여부
    /**
     * Must hold at least 14 characters, because run cuts it at index 14.
     */
    private final String touchDateTime; // "yyyyMMddHHmmss" 형태

    TouchLogTask(SytadexManager manager, String touchType, int dotCount, boolean fingerprintUsed, String touchDateTime) {
        this.manager = manager;
        this.touchType = touchType;
        this.dotCount = dotCount;
        this.fingerprintUsed = fingerprintUsed;
        this.touchDateTime = touchDateTime;
    }

    @Override
    public void run() {

        JSONObject object = new JSONObject();

        try {

            object.put("key", SytadexManager.API_KEY);
            object.put("equipNo", this.manager.getDeviceId());
            object.put("osTyp", "A");
            object.put("osVer", Build.VERSION.RELEASE);
            object.put("modlNm", Build.MODEL);
            object.put("sdkVer", SytadexManager.protocolVersion);
            object.put("tchTyp", this.touchType);
            // The count is sent as a string, not a JSON number.
            object.put("inputDotCnt", String.valueOf(this.dotCount));
            object.put("mgcFgrYn", (this.fingerprintUsed ? "Y" : "N"));
            // The first 8 characters (yyyyMMdd) become tchDt and characters 8 to 13 (HHmmss)
            // become tchTm. A shorter string throws StringIndexOutOfBoundsException, which the
            // JSONException handler does not catch.
            object.put("tchDt", this.touchDateTime.substring(0, 8));
            object.put("tchTm", this.touchDateTime.substring(8, 14));
            object.put("netTyp", SytadexManager._netTyp);
            object.put("mcc", SytadexManager._mcc);
            object.put("mnc", SytadexManager._mnc);
            object.put("lac", SytadexManager._lac);
            object.put("cellId", SytadexManager._cellId);
            object.put("basestationId", SytadexManager._baseStationId);
            object.put("cdmaLati", SytadexManager._baseStationLat);
            object.put("cdmaLongti", SytadexManager._baseStationLng);

            // Both coordinates are sent as their decimal string form, for example 37.5 becomes
            // "37.5".
            double lat = SytadexManager.getInstance(SytadexManager.getContext()).getLatPoint();
            double lng = SytadexManager.getInstance(SytadexManager.getContext()).getLngPoint();
            object.put("lati", String.valueOf( lat ));
            object.put("longti", String.valueOf( lng ));

        } catch(JSONException e) {
            e.printStackTrace();
        }

        // No listener is passed, so this task gets no result or error back.
        NetworkManager.getInstance().requestData(SytadexManager.context, SytadexManager.LOG_SERVER_URL, object, null);
    }
}
