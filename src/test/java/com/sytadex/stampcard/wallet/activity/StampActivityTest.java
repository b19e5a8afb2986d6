/*
 * Checks StampActivity, the screen that hosts a StampView web page, through its lifecycle and its
 * links to the page. TestState.open builds a screen for a page path and an animation name, and
 * TestState.lastUrl reads the last URL loaded into a StampView, so most asserts watch which
 * javascript: calls the activity sends to the page. Tests cover the back and resume callbacks, JS
 * alert and confirm dialogs, the intro overlay image, the location permission flow and the
 * two-press exit. TestState.reset runs before each test so shared state does not carry over.
 */
package com.sytadex.stampcard.wallet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.JsResult;
import android.widget.ImageView;

import com.sytadex.stampcard.wallet.TestState;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StampActivityTest {

    @Before
    public void setUp() throws Exception {
        TestState.reset();
    }

    @Test
    public void pageScreenLoadsThePageAndTalksToIt() throws Exception {
        // A file placed in the cache dir before launch; destroying the screen must delete it,
        // which is checked at the end.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.tmp");
        cached.createNewFile();
        ActivityController<StampActivity> controller = TestState.open("STAMP/main.html", "none");
        StampActivity activity = controller.get();
        // Page paths are resolved under the webApp folder of the bundled assets.
        assertEquals("file:///android_asset/webApp/STAMP/main.html", TestState.lastUrl(activity.stampView));
        // Universal access from file URLs stays off for the page.
        assertFalse(activity.stampView._webView.getSettings().getAllowUniversalAccessFromFileURLs());

        // Back is handed to the page's onPrev instead of closing the screen.
        activity.onBackPressed();
        assertEquals("javascript:onPrev();", TestState.lastUrl(activity.stampView));

        // Resuming after a pause asks the page to reset itself.
        controller.pause().resume();
        assertEquals("javascript:onResetPage();", TestState.lastUrl(activity.stampView));

        AtomicReference<String> answer = new AtomicReference<>();
        // The JsResult callback records whether the page's alert was confirmed or cancelled.
        JsResult result = new JsResult(r -> answer.set(r.getResult() ? "confirmed" : "cancelled"));
        // onJsAlert returning true means the app shows its own dialog instead of the WebView
        // default.
        assertTrue(shadowOf(activity.stampView._webView).getWebChromeClient().onJsAlert(activity.stampView._webView, "", "スタンプ完了", result));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("スタンプ完了", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the queued main-looper work lets the button's result reach the JsResult.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("confirmed", answer.get());

        // Full teardown runs onDestroy, which removes the earlier cache file.
        controller.pause().stop().destroy();
        assertFalse(cached.exists());
    }

    @Test
    public void confirmCancelledAnswersTheScript() throws Exception {
        StampActivity activity = TestState.open("STAMP/main.html", "none").get();
        JsResult result = new JsResult(r -> { });
        // onJsConfirm shows a two-button dialog, and its negative button must cancel the result.
        shadowOf(activity.stampView._webView).getWebChromeClient().onJsConfirm(activity.stampView._webView, "", "削除しますか", result);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(result).wasCancelled());
    }

    @Test
    public void introPageIsCoveredByTheIntroImageForASecond() throws Exception {
        StampActivity activity = TestState.open("STAMP/intro.html", "none").get();
        // The last child of the StampView is the topmost layer; right after the intro page opens
        // it is the overlay ImageView.
        assertTrue(activity.stampView.getChildAt(activity.stampView.getChildCount() - 1) instanceof ImageView);
        // Advances the looper clock and also sleeps real time past one second, then drains the
        // queue, so the removal runs whichever clock it waits on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.stampView.getChildAt(activity.stampView.getChildCount() - 1) instanceof ImageView);
    }

    @Test
    public void locationPermissionAnswerGoesToThePageAndIsAskedOnce() throws Exception {
        StampActivity activity = TestState.open("STAMP/main.html", "none").get();
        // GPS is enabled so only the permission decides the outcome.
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The page asks through a custom-scheme URL that the web client intercepts, and the
        // activity requests fine location.
        activity.stampView._stampWebClient.shouldOverrideUrlLoading(activity.stampView._webView, "stampcardwallet://requestlocationpermission");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The answer is fed back with request code 100; a denial reaches the page as false.
        activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("javascript:callbackRequestLocationPermission(false);", TestState.lastUrl(activity.stampView));

        // A second screen opened after one denial asks nothing: no request is made and the page
        // gets false at once.
        StampActivity later = TestState.open("STAMP/main.html", "none").get();
        later.requestLocationPermission();
        assertNull(shadowOf(later).getLastRequestedPermission());
        assertEquals("javascript:callbackRequestLocationPermission(false);", TestState.lastUrl(later.stampView));

        // Once the permission is granted, both the result callback and a later request report
        // true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("javascript:callbackRequestLocationPermission(true);", TestState.lastUrl(activity.stampView));
        later.requestLocationPermission();
        assertEquals("javascript:callbackRequestLocationPermission(true);", TestState.lastUrl(later.stampView));

        // Turning GPS off does not change the answer: with the permission held the page still gets
        // true.
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        StampActivity locationOff = TestState.open("STAMP/main.html", "none").get();
        locationOff.requestLocationPermission();
        assertEquals("javascript:callbackRequestLocationPermission(true);", TestState.lastUrl(locationOff.stampView));
    }

    @Test
    public void pageStartedWithoutAnAnimationLoads() {
        // The intent carries only the page to load and no animation extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StampActivity.class).putExtra("loadUrl", "STAMP/main.html");
        StampActivity activity = Robolectric.buildActivity(StampActivity.class, intent).setup().get();
        // Calling onPageStarted by hand shows that without an animation the web view is not
        // shifted sideways.
        activity.stampView._stampWebClient.onPageStarted(activity.stampView._webView, "file:///android_asset/webApp/STAMP/main.html", null);
        assertEquals(0f, activity.stampView._webView.getTranslationX(), 0f);
    }

    @Test
    public void terminateExitsOnlyOnASecondPressWithinTwoSeconds() throws Exception {
        StampActivity activity = TestState.open("STAMP/intro.html", "none").get();
        // The first exit command only shows a toast.
        activity.stampView._stampWebClient.shouldOverrideUrlLoading(activity.stampView._webView, "stampcardwallet://terminateapp");
        assertFalse(activity.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());

        // Moving the clock 2.1 seconds past the first press makes the next press count as a new
        // first press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.terminateApplication();
        assertFalse(activity.isFinishing());

        // A second press right after the previous one, within two seconds, finishes the screen.
        activity.terminateApplication();
        assertTrue(activity.isFinishing());
    }
}
