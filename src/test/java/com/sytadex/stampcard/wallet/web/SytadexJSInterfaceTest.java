/*
 * Calls the "Android" JavaScript interface of a StampView directly, as page script would, and
 * checks what each bridge method stores, starts or shows. bridge() fetches the registered
 * SytadexJSInterface object from the shadow WebView, and fromBridgeThread() runs calls off the
 * main thread as page script does. Tests cover stored values, the timezone, external links, the
 * loading dialog, location checks, and sytadexCleanView trimming the screen stacks down to the
 * first and last screens.
 */
package com.sytadex.stampcard.wallet.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.sytadex.stampcard.wallet.TestState;
import com.sytadex.stampcard.wallet.activity.StampActivity;
import com.sytadex.stampcard.wallet.manager.AppDataManager;
import com.sytadex.stampcard.wallet.ui.StampView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class SytadexJSInterfaceTest {

    StampActivity activity;
    SytadexJSInterface android;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        activity = TestState.open("STAMP/main.html", "none").get();
        // The object registered under "Android" on the current page's WebView.
        android = bridge(AppDataManager.getInstance().getCurrentView());
    }

    static SytadexJSInterface bridge(StampView view) {
        return (SytadexJSInterface) shadowOf(view._webView).getJavascriptInterface("Android");
    }

    @Test
    public void pageDataIsKeptAsTheBridgeSays() {
        // Three stores: the cookie goes to preferences named after the package, saved data to
        // SaveData2, and put data stays in memory only, never in SaveData2.
        android.setCookie("session", "s1");
        android.sytadexSaveData("custId", "C001");
        android.sytadexPutData("card", "{\"n\":3}");

        assertEquals("s1", android.getCookie("session"));
        assertEquals("s1", activity.getSharedPreferences(activity.getPackageName(), 0).getString("session", null));
        assertEquals("C001", android.sytadexLoadData("custId"));
        assertEquals("C001", activity.getSharedPreferences("SaveData2", 0).getString("custId", null));
        assertEquals("{\"n\":3}", android.sytadexGetData("card"));
        assertNull(activity.getSharedPreferences("SaveData2", 0).getString("card", null));
        // The timezone comes back as the default zone id.
        assertEquals(TimeZone.getDefault().getID(), android.sytadexGetTimezone());

        android.sytadexOpenLinkExternally("https://example.com/shop");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/shop", link.getDataString());
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));

        // checkActivities makes a start fail when nothing resolves the intent, so the unhandled
        // link starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        android.sytadexOpenLinkExternally("nothandled://x");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** As a page calls the bridge: from a thread of the web view's own. */
    static void fromBridgeThread(Runnable call) throws Exception {
        // Joining the thread and then idling the main looper runs whatever the call posted to the
        // UI thread.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadingOverlayShowsAndHides() throws Exception {
        fromBridgeThread(android::showLoading);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        fromBridgeThread(android::hideLoading);
        assertFalse(loading.isShowing());
    }

    @Test
    public void locationCheckNeedsPermissionAndAProvider() {
        ShadowLocationManager location = shadowOf(activity.getSystemService(LocationManager.class));
        // With both providers off, status and check are both false.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(android.sytadexGetLocationStatus());
        assertFalse(android.sytadexCheckLocation());

        // One provider on makes the status true, but the check also needs the permission.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(android.sytadexGetLocationStatus());
        assertFalse(android.sytadexCheckLocation());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(android.sytadexCheckLocation());
    }

    @Test
    public void cleanViewKeepsTheFirstAndTheLastScreen() {
        AppDataManager adm = AppDataManager.getInstance();
        StampView firstView = adm.getCurrentView();
        List<StampActivity> screens = new ArrayList<>();
        screens.add(activity);
        // Four showpage commands, each sent from the current top view, build a stack of five
        // screens; each new intent is taken from the screen that started it.
        for (int i = 0; i < 4; i++) {
            StampView top = adm.getCurrentView();
            top._stampWebClient.shouldOverrideUrlLoading(top._webView, "stampcardwallet://showpage?STAMP/main.html");
            Intent page = shadowOf(screens.get(i)).getNextStartedActivity();
            screens.add(Robolectric.buildActivity(StampActivity.class, page).setup().get());
        }
        StampView lastView = adm.getCurrentView();

        // The clean is called from the top screen.
        bridge(lastView).sytadexCleanView();

        // Only the first and last screens survive: the middle three finish, one page entry and one
        // animation remain, and the activity and view stacks each hold last then first.
        assertEquals(1, adm.getPageLength());
        assertEquals("none", adm.popAnimation());
        assertNull(adm.popAnimation());
        for (int i = 1; i < 4; i++) assertTrue(screens.get(i).isFinishing());
        assertEquals(screens.get(4), adm.popActivity());
        assertEquals(screens.get(0), adm.popActivity());
        assertNull(adm.popActivity());
        assertEquals(lastView, adm.popView());
        assertEquals(firstView, adm.popView());
        assertNull(adm.popView());
    }
}
