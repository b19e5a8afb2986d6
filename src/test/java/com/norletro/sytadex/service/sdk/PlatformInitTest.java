/*
 * Checks what sytadexPlatformInit sends back to the page in three cases: the licence server
 * refuses the key, the server is unreachable, or the server accepts and the result is saved and
 * replayed.
 */
package com.norletro.sytadex.service.sdk;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import api.example.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformInitTest {

    @Test
    public void licenceServerRefusesTheKey() throws Exception {
        Page page = new Page();
        // With ApiServer's default data, the init endpoint refuses YOUR_API_KEY, and the page
        // receives that refusal as ES23.
        ApiServer server = ApiServer.start(ApiServer.defaultData());
        try {
            page.sdk.sytadexPlatformInit(ApiServer.BASE + "/sdk/init", "YOUR_API_KEY", "A", "ja", "onInit");
            assertEquals("javascript:onInit('ES23');", page.script());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableServerGivesTheNetworkCode() throws Exception {
        Page page = new Page();
        // A refused connection gives ES01 here, whereas the OTP and icon calls report their
        // failures as ES99.
        page.sdk.sytadexPlatformInit("http://127.0.0.1:9/", "k", "A", "ja", "onInit");
        assertEquals("javascript:onInit('ES01');", page.script());
    }

    @Test
    public void acceptedResultIsSavedAndAnsweredFromTheSavedDataWhileValid() throws Exception {
        Page page = new Page();
        try (Page.Reply server = new Page.Reply("{\"rtnCd\":\"N0000\",\"replySCode\":\"S1\",\"publicKey\":\"PK1\",\"srvDatetime\":\"20261212093000\",\"bundle_id\":\"com.sytadex.stampcard.wallet\"}")) {
            page.sdk.sytadexPlatformInit(server.url, "key-7", "A", "ja", "onInit");
            String first = page.script();
            // On success the callback argument is the Base64 of a JSON result. Cutting off the
            // javascript:onInit(' prefix and the '); suffix leaves that Base64 text.
            String encoded = first.substring("javascript:onInit('".length(), first.length() - "');".length());
            JSONObject result = new JSONObject(new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8));
            assertEquals("N0000", result.getString("rtnCd"));
            assertEquals("key-7", result.getString("apiKey"));
            assertEquals("PK1", result.getString("publicKey"));
            // The request sends the app's package name as eqInfo.
            assertEquals("com.sytadex.stampcard.wallet", new JSONObject(server.bodies.get(0)).getString("eqInfo"));

            // Clearing the success flag forces a second init. That init must answer with the same
            // encoded result from saved data and send no new request, so bodies stays at 1.
            SytadexManager.bSytadexInitSuccess = false;
            page.sdk.sytadexPlatformInit(server.url, "key-7", "A", "ja", "onInit2");
            assertEquals("javascript:onInit2('" + encoded + "');", page.script());
            assertEquals(1, server.bodies.size());
        }
    }
}
