/*
 * Resets the app's singletons and the SDK's static fields to their defaults through reflection,
 * because one test process runs every test. open then launches a StampActivity the way the app's
 * launch would. Call reset before open so the new screen starts from defaults.
 */
package com.sytadex.stampcard.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.sytadex.stampcard.wallet.activity.StampActivity;
import com.sytadex.stampcard.wallet.manager.AppDataManager;
import com.sytadex.stampcard.wallet.ui.StampView;
import com.sytadex.stampcard.wallet.web.AppConst;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drops what earlier tests left in the app's and the SDK's static state (one process runs them all). */
public class TestState {

    /**
     * Writes a static field, private or not, by name. A wrong class or field name throws and fails
     * the test.
     */
    static void set(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static void reset() throws Exception {
        set("com.sytadex.stampcard.wallet.manager.AppDataManager", "_instance", null);
        set("com.sytadex.stampcard.wallet.manager.CustomLocationManager", "_instance", null);
        set("com.sytadex.stampcard.wallet.utill.ActiveMessageHandler", "_instance", null);
        // The SDK defaults restored below are dot counts of 3, 5, 3 and 3, dpi of 0, and a new
        // array of five false pattern flags.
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
        // The device identity is set again on each reset, after the statics are cleared.
        AppStart.device();
    }

    /** Opens a page screen as the launch does: the manager set up by IntroActivity, the intent made by StampView.showPage. */
    public static ActivityController<StampActivity> open(String url, String params) {
        Context app = RuntimeEnvironment.getApplication();
        // The context and prefix must be on the manager before the activity is built, as
        // IntroActivity sets them.
        AppDataManager.getInstance().setContext(app);
        AppDataManager.getInstance().setPrefix(AppConst.PREFIX);
        // The extras carry loadUrl, params and animationType none.
        Intent intent = new Intent(app, StampActivity.class).putExtra("loadUrl", url).putExtra("params", params).putExtra("animationType", "none");
        return Robolectric.buildActivity(StampActivity.class, intent).setup();
    }

    /** The last URL or script the view's WebView was given. */
    public static String lastUrl(StampView view) {
        // This returns only the last URL passed to loadUrl, not evaluated scripts.
        return shadowOf(view._webView).getLastLoadedUrl();
    }
}
