/*
 * Checks sytadexStampInit's answers to the page and the settings it takes from the auth reply. The
 * cases are a licence refused by ApiServer, a registered app, a reply without dpi, and an excepted
 * model. Page.Reply serves the auth reply and records each request.
 */
package com.norletro.sytadex.service.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import api.example.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StampInitTest {

    /**
     * String.format fills %s with extra result fields. An empty fill gives a registered app with
     * every dot count at 4, xdpi 400, ydpi 410 and ptnTyp 0.
     */
    static final String REGISTERED = "{\"resCd\":\"0000\",\"resMsg\":\"\",\"result\":{\"rec\":[{\"appId\":\"com.sytadex.stampcard.wallet\"}],"
            + "\"ptnTyp\":\"0\",\"tchDtectDotCnt\":4,\"authProcDotCnt\":4,\"logTrsmDotCnt\":4,\"efectAplyDotCnt\":4,"
            + "\"xdpi\":\"400\",\"ydpi\":\"410\",\"refshRate\":\"1\",\"expoMsg\":\"もう一度押してください\"%s}}";

    @Test
    public void licenceServerRegistersNoAppSoThePageGetsES04InItsLanguage() throws Exception {
        Page page = new Page();
        ApiServer server = ApiServer.start(ApiServer.defaultData());
        try {
            // Platform init with the refused key runs first, so stamp init then finds no valid
            // licence.
            page.sdk.sytadexPlatformInit(ApiServer.BASE + "/sdk/init", "YOUR_API_KEY", "A", "ja", "onInit");
            page.script();
            page.sdk.sytadexStampInit(ApiServer.BASE + "/sdk/auth", ApiServer.BASE + "/sdk/log", "onStampInit", "onStampInitError", "onStampError", "onStamp");
            // The ES04 message is in Japanese because the platform init set ja.
            assertEquals("javascript:onStampInitError(\"ES04\",\"App IDが正しくないため SDKはご利用いただけません。 初期化を実施し、再度お試しください。\")", page.script());
            assertTrue(!SytadexManager.isEnabled());
        } finally {
            server.stop();
        }
    }

    @Test
    public void registeredAppGetsXAndTheReplysSettingsThenInitsFromTheCache() throws Exception {
        Page page = new Page();
        try (Page.Reply auth = new Page.Reply(String.format(REGISTERED, ""))) {
            // No platform init runs in this test. The log URL is an unreachable port, and init
            // still answers 'X'.
            page.sdk.sytadexStampInit(auth.url, "http://127.0.0.1:9/", "onStampInit", "onStampInitError", "onStampError", "onStamp");
            assertEquals("javascript:onStampInit('X')", page.script());

            JSONObject request = new JSONObject(auth.bodies.get(0));
            assertEquals(SytadexManager.protocolVersion, request.getString("version"));
            // The auth request's p decrypts to form data that includes modlNm.
            assertTrue(StampDataTest.decrypt(request.getString("p")).contains("&modlNm="));
            assertTrue(SytadexManager.isEnabled());
            assertEquals(4, SytadexManager.getTouchDetectDotCount());
            assertEquals(4, SytadexManager.getAllowAuthDotCount());
            assertEquals(4, SytadexManager.getLogHandleDotCount());
            assertEquals(4, SytadexManager.getShowMsgDotCount());
            // The reply's dpi strings "400" and "410" are read as floats.
            assertEquals(400f, SytadexManager.getXdpi(), 0f);
            assertEquals(410f, SytadexManager.getYdpi(), 0f);
            // ptnTyp "0" allows pattern type 0 and not type 1.
            assertTrue(SytadexManager.allowPatternType(0) && !SytadexManager.allowPatternType(1));
            // The ES06 message is taken from the reply's expoMsg, not from the built-in texts.
            assertEquals("もう一度押してください", SytadexManager.getInstance().getErrorMsg("ES06"));

            // The second init answers its new callback with 'X' from cache, and bodies still holds
            // one request.
            page.sdk.sytadexStampInit(auth.url, "http://127.0.0.1:9/", "again", "onStampInitError", "onStampError", "onStamp");
            assertEquals("javascript:again('X')", page.script());
            assertEquals(1, auth.bodies.size());
        }
    }

    @Test
    public void replyWithoutItsDpiGives9999AndNeedsNoListener() throws Exception {
        Page page = new Page();
        // This reply is registered but lacks xdpi and ydpi, and init reports 9999.
        String noDpi = "{\"resCd\":\"0000\",\"resMsg\":\"\",\"result\":{\"rec\":[{\"appId\":\"com.sytadex.stampcard.wallet\"}]}}";
        try (Page.Reply auth = new Page.Reply(noDpi)) {
            page.sdk.sytadexStampInit(auth.url, "http://127.0.0.1:9/", "onStampInit", "onStampInitError", "onStampError", "onStamp");
            assertTrue(page.script().startsWith("javascript:onStampInitError(\"9999\""));
        }
        // With no listener set, applyJsonResult must return without throwing, and returning is all
        // this step checks.
        SytadexManager.listener = null;
        SytadexManager.applyJsonResult(noDpi);
    }

    @Test
    public void exceptedModelIsRefusedWithES03() throws Exception {
        Page page = new Page();
        // excptModlYn "Y" marks the device model as excepted.
        try (Page.Reply auth = new Page.Reply(String.format(REGISTERED, ",\"excptModlYn\":\"Y\""))) {
            page.sdk.sytadexStampInit(auth.url, "http://127.0.0.1:9/", "onStampInit", "onStampInitError", "onStampError", "onStamp");
            // Two scripts are awaited. Only the first, the ES03 error, is checked.
            List<String> scripts = page.scripts(2);
            assertTrue(scripts.toString(), scripts.get(0).startsWith("javascript:onStampInitError(\"ES03\""));
            assertTrue(SytadexManager.isExceptModel());
        }
    }
}
