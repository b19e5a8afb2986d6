package com.sytadex.stampcard.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.sytadex.stampcard.wallet.activity.IntroActivity;
import com.sytadex.stampcard.wallet.activity.StampActivity;

import java.io.File;
import java.io.FileOutputStream;

import api.example.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the host (device and launcher) for the app under Robolectric. It starts the
 * server stand-in, launches IntroActivity, runs the main looper while the launch works, starts the
 * activity the app asks for, prints the app's log and saves a PNG of each screen in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** The device's part: an ANDROID_ID and a signed package, as every device has. */
    public static void device() {
        // Every run sees the same ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // The package gets one signature, so reading its signatures finds a non-empty array.
        info.signatures = new Signature[] { new Signature("30820100") };
    }

    /** Runs the main looper until the activity asks for another activity (or 20 s pass). */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        // 400 rounds of 50 ms give the 20 s limit, and idle() runs every task that is due before
        // each check.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // getNextStartedActivity removes the intent it returns, so a later call will not
            // return it again.
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    /** Runs the main looper until an alert dialog is shown (or 20 s pass). */
    public static AlertDialog nextAlert() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // isShowing is checked because the latest dialog may already be dismissed.
            if (dialog != null && dialog.isShowing()) return dialog;
            Thread.sleep(50);
        }
        return null;
    }

    static void save(View view, String name) throws Exception {
        // The minimum of 1 stops createBitmap from throwing on a view with zero size before
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }

    @Test
    public void start() throws Exception {
        device();
        ApiServer server = ApiServer.start(ApiServer.defaultData());
        try {
            ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
            save(intro.get().getWindow().getDecorView(), "1-splash");
            // Expects IntroActivity to show a dialog during setup. Without one, getLatestDialog is
            // null and this line throws.
            save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1-splash-loading");
            Intent page = nextStarted(intro.get());
            // Printed after the wait, so the log covers the whole launch.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StampCardWallet")) {
                System.out.println("app: " + item.msg);
            }
            if (page == null) {
                System.out.println("the app opened no page");
                return;
            }
            System.out.println("opened: " + page.getComponent().getShortClassName() + " " + page.getStringExtra("loadUrl"));
            // The activity is built from the intent the app started.
            ActivityController<StampActivity> screen = Robolectric.buildActivity(StampActivity.class, page).setup();
            // The file name comes from loadUrl, so STAMP/main.html gives 2-main.
            save(screen.get().getWindow().getDecorView(), "2-" + new File(page.getStringExtra("loadUrl")).getName().replace(".html", ""));
        } finally {
            server.stop();
        }
    }
}
