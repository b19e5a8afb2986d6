/*
 * Checks how FireBaseMessagingService handles push messages and new tokens, and how PushActivity
 * passes a tapped push on. Messages are built as FirebaseMessagingService intents and run through
 * Robolectric, with their data and custom fields sent as URL-encoded JSON. Whether a StampActivity
 * page is current in AppDataManager decides the path: with none, a message becomes a notification
 * that opens PushActivity; with one, the alert is stored and the page gets a getPushMessages call.
 * Malformed messages must post nothing.
 */
package com.sytadex.stampcard.wallet.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.sytadex.stampcard.wallet.TestState;
import com.sytadex.stampcard.wallet.activity.IntroActivity;
import com.sytadex.stampcard.wallet.activity.PushActivity;
import com.sytadex.stampcard.wallet.activity.StampActivity;
import com.sytadex.stampcard.wallet.manager.AppDataManager;
import com.sytadex.stampcard.wallet.ui.StampView;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FireBaseMessagingServiceTest {

    /**
     * The app context, used for preferences and the notification manager.
     */
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestState.reset();
    }

    /** The push service's part: hands the message's fields to the app's messaging service. */
    void deliver(String data, String custom) {
        // Mirrors the extras a push delivers: a sender plus the data and custom fields.
        Intent message = new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("from", "sender")
                .putExtra("data", data).putExtra("custom", custom);
        // startCommand runs the service on the intent in the way the library would.
        Robolectric.buildService(FireBaseMessagingService.class, message).create().startCommand(0, 1);
    }

    static String encoded(String json) throws Exception {
        // Fields are passed URL-encoded as UTF-8, the form the service decodes.
        return URLEncoder.encode(json, "utf-8");
    }

    Notification posted() {
        // Reads notification id 0; null when nothing was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void newTokenDeliveredBeforeAnyScreenIsSavedAsPushId() {
        // A token that arrives with no screen open must still be saved to SaveData2 under pushId.
        Robolectric.buildService(FireBaseMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok-1")).create().startCommand(0, 1);
        assertEquals("tok-1", app.getSharedPreferences("SaveData2", 0).getString("pushId", ""));
    }

    @Test
    public void messageWithNoPageInFrontBecomesANotificationThatOpensPushActivity() throws Exception {
        // The body holds & to check that it survives encoding and decoding unchanged.
        deliver(encoded("{\"alert\":{\"title\":\"新着\",\"body\":\"スタンプ2倍 & more\"}}"), encoded("{\"link\":\"https://example.com/e?id=1\"}"));

        Notification notification = posted();
        assertEquals("新着", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("スタンプ2倍 & more", notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent saved in the PendingIntent targets PushActivity and carries PUSH_DATA
        // JSON with customLink and alertTitle.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushActivity.class.getName(), tap.getComponent().getClassName());
        JSONObject push = new JSONObject(tap.getStringExtra("PUSH_DATA"));
        assertEquals("https://example.com/e?id=1", push.getString("customLink"));
        assertEquals("新着", push.getString("alertTitle"));
    }

    @Test
    public void messageWithAPageInFrontGoesToThePage() throws Exception {
        // Opening a page makes it the current view, which switches the service to the in-page
        // path.
        TestState.open("STAMP/main.html", "none");
        deliver(encoded("{\"alert\":{\"title\":\"t\",\"body\":\"b\"}}"), encoded("{\"link\":\"l\"}"));
        // The page update is posted to the main thread; idle runs it.
        shadowOf(Looper.getMainLooper()).idle();

        // This path sends the call with a space after "javascript:" while PushActivity's call at
        // the end has none, so each assert must match its string exactly.
        assertEquals("javascript: getPushMessages();", TestState.lastUrl(AppDataManager.getInstance().getCurrentView()));
        assertEquals("b", AppDataManager.getInstance().getData("alertBody"));
        assertNull(posted());
    }

    @Test
    public void malformedMessagePostsNothing() throws Exception {
        // A body-less alert and non-JSON data are both dropped without a notification.
        deliver(encoded("{\"alert\":{\"title\":\"no body\"}}"), encoded("{\"link\":\"l\"}"));
        deliver("not json", encoded("{\"link\":\"l\"}"));
        assertNull(posted());
    }

    /** PushActivity finishes in onCreate, so Android runs none of its later lifecycle (create() only). */
    @Test
    public void pushActivityStoresTheAlertAndTellsThePageOrStartsTheApp() throws Exception {
        String pushData = new JSONObject().put("alertTitle", "t").put("alertBody", "b").put("customLink", "l").toString();
        // Only create() is driven because the activity finishes there; with no page open it starts
        // IntroActivity and stores alertBody.
        PushActivity alone = Robolectric.buildActivity(PushActivity.class, new Intent(app, PushActivity.class).putExtra("PUSH_DATA", pushData)).create().get();
        assertEquals(IntroActivity.class.getName(), shadowOf(alone).getNextStartedActivity().getComponent().getClassName());
        assertEquals("b", AppDataManager.getInstance().getData("alertBody"));
        assertTrue(alone.isFinishing());

        StampActivity page = TestState.open("STAMP/main.html", "none").get();
        StampView pageView = AppDataManager.getInstance().getCurrentView();
        // showpage pushes a page; taking its started intent off leaves only PushActivity's
        // launches for the later check.
        pageView._stampWebClient.shouldOverrideUrlLoading(pageView._webView, "stampcardwallet://showpage?STAMP/main.html");
        shadowOf(page).getNextStartedActivity();
        PushActivity over = Robolectric.buildActivity(PushActivity.class, new Intent(app, PushActivity.class).putExtra("PUSH_DATA", pushData)).create().get();
        // With a page current, PushActivity calls getPushMessages on it, starts nothing, and
        // leaves that page as the current activity.
        assertEquals("javascript:getPushMessages();", TestState.lastUrl(pageView));
        assertNull(shadowOf(over).getNextStartedActivity());
        assertTrue(over.isFinishing());
        assertEquals(page, AppDataManager.getInstance().getCurrentActivity());
    }
}
