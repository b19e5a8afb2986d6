package com.sytadex.stampcard.wallet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;

import com.sytadex.stampcard.wallet.R;
import com.sytadex.stampcard.wallet.TestState;
import com.sytadex.stampcard.wallet.activity.StampActivity;
import com.sytadex.stampcard.wallet.manager.AppDataManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StampViewTest {

    StampActivity activity;
    StampView view;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        // "p1" is the params value that getparams later returns.
        activity = TestState.open("STAMP/intro.html", "p1").get();
        view = AppDataManager.getInstance().getCurrentView();
    }

    boolean command(StampView on, String url) {
        // Returns true when the web client handles the URL itself instead of loading it.
        return on._stampWebClient.shouldOverrideUrlLoading(on._webView, url);
    }

    Intent started() {
        // Each call removes the intent it returns, so successive calls see launches in order; null
        // when there are none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showPageOpensAScreenAndDismissPageClosesIt() {
        AppDataManager adm = AppDataManager.getInstance();
        // showpage starts a new StampActivity for the path and pushes one page entry, making the
        // length 1.
        assertTrue(command(view, "stampcardwallet://showpage?STAMP/main.html"));
        Intent page = started();
        assertEquals(StampActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("STAMP/main.html", page.getStringExtra("loadUrl"));
        assertEquals(1, adm.getPageLength());

        // Setting up the new screen makes it and its view the current ones.
        StampActivity next = Robolectric.buildActivity(StampActivity.class, page).setup().get();
        StampView nextView = adm.getCurrentView();
        assertEquals(next, adm.getCurrentActivity());
        assertEquals("file:///android_asset/webApp/STAMP/main.html", TestState.lastUrl(nextView));

        // dismisspage finishes the top screen, pops its entry and makes the previous screen and
        // view current again.
        assertTrue(command(nextView, "stampcardwallet://dismisspage"));
        assertTrue(next.isFinishing());
        assertEquals(0, adm.getPageLength());
        assertEquals(view, adm.getCurrentView());
        assertEquals(activity, adm.getCurrentActivity());

        // Three pushes and one pop leave sub.html on top; entries come back as path_animation
        // strings.
        adm.pushPageInfo("STAMP/main.html", "none");
        adm.pushPageInfo("STAMP/sub.html", "none");
        adm.pushPageInfo("STAMP/main.html", "none");
        adm.popPageInfo();
        assertEquals("STAMP/sub.html_none", adm.lastPageInfo());
    }

    @Test
    public void pageCommandsReachTheDeviceAndThePage() {
        command(view, "stampcardwallet://initjscontext");
        assertEquals("javascript:callbackInitJavaScriptContext();", TestState.lastUrl(view));
        command(view, "stampcardwallet://getparams?onParams");
        // getparams calls the named page function with the params quoted.
        assertEquals("javascript:onParams('p1')", TestState.lastUrl(view));

        // callphone opens the dialer with the number instead of calling.
        command(view, "stampcardwallet://callphone?0312345678");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());

        // Everything after the first ? is taken as the link, including the link's own query.
        command(view, "stampcardwallet://showouterbrowser?https://example.com/a?x=1&y=2");
        assertEquals("https://example.com/a?x=1&y=2", started().getDataString());

        command(view, "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end");
        Intent outer = started();
        assertEquals("zxing://scan/", outer.getDataString());
        assertTrue(outer.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(outer.getComponent());

        // onpush and offpush save Y or N under pushYn.
        command(view, "stampcardwallet://onpush");
        assertEquals("Y", AppDataManager.getInstance().loadData("pushYn"));
        command(view, "stampcardwallet://offpush");
        assertEquals("N", AppDataManager.getInstance().loadData("pushYn"));

        command(view, "stampcardwallet://showlocationsetting");
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
    }

    @Test
    public void stampSoundPlaysUnlessMuted() {
        // Registers the raw sound resource with the shadow player so it can prepare and start; 100
        // is its duration in ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.stamp_sound),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, to count the plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        command(view, "stampcardwallet://playsound");
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

        // With setMute at Y no player is created at all.
        AppDataManager.getInstance().saveData("setMute", "Y");
        command(view, "stampcardwallet://playsound");
        assertEquals(1, players.size());
    }

    @Test
    public void sharesGoToTheAppOrItsStorePage() {
        // Without the app installed, callline opens its store page.
        command(view, "stampcardwallet://callline?" + "%E3%82%AB%E3%83%95%E3%82%A7" + "&https://example.com/c");
        assertEquals("market://details?id=jp.naver.line.android", started().getDataString());
        // Once the package is installed, callline opens its message URL, with the percent-encoded
        // title decoded and the link kept with its query and fragment.
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
        command(view, "stampcardwallet://callline?%E3%82%AB%E3%83%95%E3%82%A7&" + Uri.encode("https://example.com/c?x=1#top"));
        Uri message = started().getData();
        assertTrue(message.toString().startsWith("line://msg/text/"));
        assertEquals("Stamp Card Walletをダウンロードして「カフェ」で特典をもらおう！https://example.com/c?x=1#top", message.getLastPathSegment());
        // callfacebook with no app installed also opens its store page.
        command(view, "stampcardwallet://callfacebook?t&https://example.com/c");
        assertEquals("market://details?id=com.facebook.katana", started().getDataString());

        // calltwitter sends a web tweet intent whose text parameter keeps the title
        // percent-encoded.
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(twitter);
        command(view, "stampcardwallet://calltwitter?%E3%82%AB%E3%83%95%E3%82%A7&https://example.com/c");
        String tweet = started().getDataString();
        assertTrue(tweet, tweet.startsWith("http://twitter.com/intent/tweet?text="));
        assertTrue(tweet, tweet.contains("%E3%82%AB%E3%83%95%E3%82%A7"));

        // No app resolves mailto:, so the page is told through alertNotFoundApp.
        command(view, "stampcardwallet://callemail?t&https://example.com/c");
        assertEquals("javascript:alertNotFoundApp();", TestState.lastUrl(view));
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = mail.activityInfo.name = "mail";
        // Registering a resolver for ACTION_SENDTO on mailto: lets callemail start, with the share
        // sentence as EXTRA_TEXT.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        command(view, "stampcardwallet://callemail?t&https://example.com/c");
        assertEquals("Stamp Card Walletをダウンロードして「t」で特典をもらおう！https://example.com/c", started().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aShareWithTooFewArgumentsDoesNothing() {
        // The last page URL before the commands, to show that neither of them sends anything to
        // the page.
        String before = TestState.lastUrl(view);
        assertNotNull(before);
        // A title with no & and link is still handled, returning true, but starts nothing.
        assertTrue(command(view, "stampcardwallet://callline?onlyTitle"));
        assertTrue(command(view, "stampcardwallet://callemail?onlyTitle"));
        assertNull(started());
        assertEquals(before, TestState.lastUrl(view));
    }
}
