/*
 * Presses multi-finger stamps on the page's web view and checks the page's callbacks, the
 * encrypted stamp form and the touch log that ApiServer receives. Before each test, setUp resets
 * state and runs a platform init that sets key-7, A and en.
 */
package com.norletro.sytadex.service.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import api.example.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StampTest {

    /**
     * Empty xdpi and ydpi strings are accepted, since init with this reply answers 'X'. expoMsg
     * supplies the ES06 text.
     */
    static final String REGISTERED = "{\"resCd\":\"0000\",\"resMsg\":\"\",\"result\":{\"rec\":[{\"appId\":\"com.sytadex.stampcard.wallet\"}],\"ptnTyp\":\"0\",\"xdpi\":\"\",\"ydpi\":\"\",\"expoMsg\":\"Press again.\"}}";

    Page page;
    ApiServer server;

    @Before
    public void setUp() throws Exception {
        page = new Page();
        server = ApiServer.start(ApiServer.defaultData());
        // The unreachable URL makes this init fail, yet later forms still carry key-7 and A. Its
        // script is consumed here so it is not taken as a test's first script.
        page.sdk.sytadexPlatformInit("http://127.0.0.1:9/", "key-7", "A", "en", "onInit");
        page.script();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Behind the licence: the page's auth URL is the test's own server, whose reply registers this app. */
    void initBehindTheLicence() throws Exception {
        try (Page.Reply auth = new Page.Reply(REGISTERED)) {
            page.sdk.sytadexStampInit(auth.url, ApiServer.BASE + "/sdk/log", "onStampInit", "onStampInitError", "onStampError", "onStamp");
            assertEquals("javascript:onStampInit('X')", page.script());
        }
    }

    @Test
    public void stampWithTheLicenceRefusedIsRefusedWithES05() throws Exception {
        // ApiServer's auth endpoint refuses this app with ES04, so the press that follows gets
        // ES05 in English.
        page.sdk.sytadexStampInit(ApiServer.BASE + "/sdk/auth", ApiServer.BASE + "/sdk/log", "onStampInit", "onStampInitError", "onStampError", "onStamp");
        assertTrue(page.script().startsWith("javascript:onStampInitError(\"ES04\""));
        page.press(5);
        assertEquals("javascript:onStampError(\"ES05\",\"SDK is not successfully initialized for use.\");", page.script());
    }

    @Test
    public void fiveFingerStampGivesEncryptedDataAndATouchLog() throws Exception {
        initBehindTheLicence();
        page.sdk.setLocation("35.6812", "139.7671");
        page.press(5);

        String script = page.script();
        assertTrue(script, script.startsWith("javascript:onStamp(\""));
        // The callback argument is a JSON string literal holding JSON. Dropping the trailing );
        // and letting JSONTokener unquote it yields the object.
        JSONObject data = new JSONObject(new org.json.JSONTokener(script.substring("javascript:onStamp(".length(), script.length() - 2)).nextValue().toString());
        assertEquals(SytadexManager.protocolVersion, data.getString("version"));
        String form = StampDataTest.decrypt(data.getString("p"));
        assertTrue(form, form.matches("\\d{13}modlNm=.*"));
        // Page.touch places finger i (from 0) at x=100+60i and y=300+40i in the view. The form
        // gives these coordinates shifted by the view's left and top, so finger 5 is at (340, 460)
        // plus that shift.
        float x1 = 100 + page.web.getLeft(), y1 = 300 + page.web.getTop(), x5 = 340 + page.web.getLeft(), y5 = 460 + page.web.getTop();
        // Each finger's coordinate is repeated three times in its field.
        assertTrue(form, form.contains("&p_x1=" + x1 + "," + x1 + "," + x1 + "&p_y1=" + y1 + "," + y1 + "," + y1 + "&"));
        assertTrue(form, form.contains("&p_x5=" + x5 + "," + x5 + "," + x5 + "&p_y5=" + y5 + "," + y5 + "," + y5 + "&"));
        assertTrue(form, form.contains("&key=key-7&equipTyp=A&curLati=35.6812&curLongti=139.7671&"));
        // cl begins with the first finger's down point.
        assertTrue(form, form.contains("&cl=2+010+D," + x1 + "," + y1 + "+D,"));

        // The touch log reaches ApiServer's /sdk/log off the main thread, so the test polls for up
        // to 10 s (200 x 50 ms).
        for (int i = 0; i < 200 && server.touchLogs.isEmpty(); i++) Thread.sleep(50);
        JSONObject log = server.touchLogs.get(0);
        // inputDotCnt counts the fingers pressed, here 5.
        assertEquals("5", log.getString("inputDotCnt"));
        assertEquals("1", log.getString("tchTyp"));
        assertEquals("key-7", log.getString("key"));
    }

    @Test
    public void fingersLiftedOneByOneKeepTheirPlacesInAViewAwayFromTheCorner() throws Exception {
        initBehindTheLicence();
        // The view moves 200 px right, so the expected x values include the new left.
        page.web.offsetLeftAndRight(200);
        // The fingers land 1 ms apart, and press lifts them one at a time, from the last down to
        // the second.
        page.press(5, 1);

        String script = page.script();
        String form = StampDataTest.decrypt(new JSONObject(new org.json.JSONTokener(script.substring("javascript:onStamp(".length(), script.length() - 2)).nextValue().toString()).getString("p"));
        // Finger 2 (i=1) sits at x=160 in the view.
        float x2 = 160 + page.web.getLeft();
        assertTrue(form, form.contains("&p_x2=" + x2 + "," + x2 + "," + x2 + "&"));
    }

    @Test
    public void secondStampWithinASecondAndTooFewFingersAreRefusedInThePagesLanguageOrWithTheRepliedMessage() throws Exception {
        initBehindTheLicence();
        page.press(5);
        assertTrue(page.script().startsWith("javascript:onStamp("));
        // A press right after an accepted stamp gets ES07 in English, the language set by setUp.
        page.press(5);
        assertEquals("javascript:onStampError(\"ES07\",\"In progress. Please put\u00a0the stamp after see the result.\");", page.script());

        // Three fingers is below the registered count and gives ES06 with the reply's expoMsg.
        page.press(3);
        List<String> scripts = page.scripts(1);
        assertEquals("javascript:onStampError(\"ES06\",\"Press again.\");", scripts.get(0));
    }
}
