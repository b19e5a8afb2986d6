package com.sytadex.stampcard.wallet;

import java.lang.reflect.Field;

/** Drops what earlier tests left in the app's and the SDK's static state (one process runs them all). */
public class TestState {

    static void set(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static void reset() throws Exception {
        set("com.sytadex.stampcard.wallet.manager.AppDataManager", "_instance", null);
        set("com.sytadex.stampcard.wallet.manager.CustomLocationManager", "_instance", null);
        set("com.sytadex.stampcard.wallet.utill.ActiveMessageHandler", "_instance", null);
        String sdk = "com.norletro.sytadex.service.sdk.SytadexManager";
        set(sdk, "instance", null);
        set(sdk, "listener", null);
        set(sdk, "enabled", false);
        set(sdk, "exceptModel", false);
        set(sdk, "bSytadexInitSuccess", false);
        set(sdk, "bSytadexStampInitSuccess", false);
        set(sdk, "patternTypeFlags", new boolean[5]);
        set(sdk, "xDpi", 0f);
        set(sdk, "yDpi", 0f);
        set(sdk, "touchDetectDotCount", 3);
        set(sdk, "allowAuthDotCount", 5);
        set(sdk, "logHandleDotCount", 3);
        set(sdk, "showMsgDotCount", 3);
        AppStart.device();
    }
}
