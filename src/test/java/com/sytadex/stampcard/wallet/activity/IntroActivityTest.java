/*
 * Drives IntroActivity under Robolectric against a local ApiServer to check the launch flow:
 * content download, the version check dialogs, and which page the app opens next. Each test starts
 * the server with default data or with a properties folder built by latest(), builds the activity,
 * then reads the next started intent or the next alert through the AppStart helpers.
 * TestState.reset runs before each test so saved values do not carry over, and tearDown stops any
 * server that was started. One test sends a form through NetworkManager to a bare HttpServer to
 * check its encoding, and the last starts no server at all to reach the network error path.
 */
package com.sytadex.stampcard.wallet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sytadex.stampcard.wallet.AppStart;
import com.sytadex.stampcard.wallet.TestState;
import com.sytadex.stampcard.wallet.manager.AppDataManager;
import com.sytadex.stampcard.wallet.manager.NetworkManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import api.example.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null in tests that start no server; tearDown checks for that.
     */
    ApiServer server;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
    }

    @After
    public void tearDown() {
        // Stopping in @After frees the port even when an assertion fails partway through a test.
        if (server != null) server.stop();
    }

    /** A data folder for the server stand-in whose latest version is the given one. */
    Path latest(String version, String force) throws Exception {
        // Each call gets a fresh folder from the TemporaryFolder rule, which JUnit deletes after
        // the test.
        Path data = folder.newFolder().toPath();
        // Writes three properties for the server: the latest version, the store link and a Y/N
        // force-update flag; latest("2.0", "Y") gives a forced update to 2.0.
        Files.writeString(data.resolve("app.properties"), "com.sytadex.stampcard.wallet.A.version=" + version
                + "\ncom.sytadex.stampcard.wallet.A.appStoreUrl=market://details?id=store\ncom.sytadex.stampcard.wallet.A.forceUpdateYn=" + force + "\n");
        return data;
    }

    @Test
    public void launchDownloadsNewContentAndOpensIntroThenMainOnceACustomerIsSaved() throws Exception {
        server = ApiServer.start(ApiServer.defaultData());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // nextStarted returns the intent IntroActivity launched once startup finished.
        Intent page = AppStart.nextStarted(intro);

        assertEquals(StampActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("STAMP/intro.html", page.getStringExtra("loadUrl"));
        // cntsVer "1" shows that the downloaded content version was saved.
        assertEquals("1", AppDataManager.getInstance().loadData("cntsVer"));
        // Downloaded pages are written under webApp in the app's files dir, so finding the
        // expected text in the notice page shows the content was unpacked and stored.
        File notice = new File(intro.getFilesDir(), "webApp/notice.html");
        assertTrue(new String(Files.readAllBytes(notice.toPath()), StandardCharsets.UTF_8).contains("お知らせ"));

        // With a saved custId, the second launch opens main instead of intro.
        AppDataManager.getInstance().saveData("custId", "C001");
        IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals("STAMP/main.html", AppStart.nextStarted(again).getStringExtra("loadUrl"));
    }

    @Test
    public void forcedUpdateOffersOnlyTheStoreAndFinishes() throws Exception {
        server = ApiServer.start(latest("2.0", "Y"));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        AlertDialog dialog = AppStart.nextAlert();

        assertEquals("アップデートのお知らせ", shadowOf(dialog).getTitle().toString());
        // In a forced update the negative button is hidden, leaving only the store.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=store", store.getDataString());
        // After handing off to the store, the intro finishes instead of going on to a page.
        assertTrue(intro.isFinishing());
    }

    @Test
    public void optionalUpdateDeclinedGoesOnToThePage() throws Exception {
        // "1.5" is newer than the app and the flag is N, so the dialog offers a decline button;
        // declining continues the normal launch.
        server = ApiServer.start(latest("1.5", "N"));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        AppStart.nextAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Intent page = AppStart.nextStarted(intro);
        assertEquals("STAMP/intro.html", page.getStringExtra("loadUrl"));
        assertFalse(intro.isFinishing());
    }

    @Test
    public void dottedVersionNewerThanTheAppOffersTheUpdate() throws Exception {
        // A three-part version still counts as newer than the app's version, so the update alert
        // appears.
        server = ApiServer.start(latest("1.0.1", "N"));
        Robolectric.buildActivity(IntroActivity.class).setup();
        assertNotNull(AppStart.nextAlert());
    }

    @Test
    public void formValuesReachTheServerAsSent() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Port 0 lets the OS pick a free port; the handler records each body and answers 404 with
        // no body, since only the request matters.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        echo.start();
        try {
            NetworkManager.getInstance().requestData(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + echo.getAddress().getPort() + "/",
                    Map.of("name", "A&B=1+1 100%"), null);
            // The request runs on another thread; this polls up to 200 times at 50 ms, about 10
            // seconds, before reading the first body.
            for (int i = 0; i < 200 && bodies.isEmpty(); i++) Thread.sleep(50);
            // Exactly two parts means the = inside the value was encoded and only the name/value
            // separator is left.
            String[] pair = bodies.get(0).split("=");
            assertEquals(2, pair.length);
            assertEquals("A&B=1+1 100%", URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        } finally {
            echo.stop(0);
        }
    }

    @Test
    public void unreachableServerShowsTheNetworkError() throws Exception {
        // No server was started here, so the request cannot connect.
        Robolectric.buildActivity(IntroActivity.class).setup();
        AlertDialog dialog = AppStart.nextAlert();

        assertNotNull(dialog);
        // The text is read from the dialog's built-in message view.
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("ネットワークが不安定です。接続状況を確認してください。", message.getText().toString());
    }
}
