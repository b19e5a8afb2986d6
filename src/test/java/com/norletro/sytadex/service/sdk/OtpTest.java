/*
 * Drives the SDK's OTP and icon-colour bridge calls from a test page and checks the script each
 * call sends back. A local server from Page.Reply answers with fixed JSON and records the request
 * bodies. Each test builds a new Page, which resets the SDK's static state first.
 */
package com.norletro.sytadex.service.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtpTest {

    @Test
    public void otpNumberGoesToThePageQuoted() throws Exception {
        Page page = new Page();
        try (Page.Reply otp = new Page.Reply("{\"otpNo\":\"482913\"}")) {
            // The OTP number comes back inside double quotes. The request body carries the given
            // "01" and "Y" under isuDivCd and cntYn.
            page.sdk.sytadexGetOtpNo(otp.url, "01", "A1", "F1", "Y", "onOtp");
            assertEquals("javascript:onOtp(\"482913\");", page.script());
            JSONObject request = new JSONObject(otp.bodies.get(0));
            assertEquals("01", request.getString("isuDivCd"));
            assertEquals("Y", request.getString("cntYn"));
        }
        try (Page.Reply confirm = new Page.Reply("{\"rtnCd\":\"N0000\"}")) {
            // When the confirmation reply's rtnCd is N0000, that code is passed to the callback in
            // single quotes.
            page.sdk.sytadexConfirmOtp(confirm.url, "SEQ1", "onConfirm");
            assertEquals("javascript:onConfirm('N0000');", page.script());
        }
    }

    @Test
    public void failedRequestsAndRefusedConfirmationGiveES99() throws Exception {
        Page page = new Page();
        // Nothing is expected to answer on port 9 of the loopback, so the request fails and the
        // callback gets ES99.
        page.sdk.sytadexGetOtpNo("http://127.0.0.1:9/", "01", "A1", "F1", "Y", "onOtp");
        assertEquals("javascript:onOtp('ES99');", page.script());
        page.sdk.sytadexChangeIconColor("http://127.0.0.1:9/", "onIconError");
        assertEquals("javascript:onIconError('ES99');", page.script());
        // An rtnCd other than N0000, here E0100, is also reported as ES99. The sequence number was
        // still sent, under isuSeqNo.
        try (Page.Reply confirm = new Page.Reply("{\"rtnCd\":\"E0100\"}")) {
            page.sdk.sytadexConfirmOtp(confirm.url, "SEQ1", "onConfirm");
            assertEquals("javascript:onConfirm('ES99');", page.script());
            assertEquals("SEQ1", new JSONObject(confirm.bodies.get(0)).getString("isuSeqNo"));
        }
    }

    @Test
    public void errorMessagesFollowThePageLanguage() throws Exception {
        Set<String> messages = new HashSet<>();
        // Each of the five codes must give a non-empty ES05 message, and a set size of 5 proves
        // that no two codes share a message.
        for (String lang : new String[] {"ko", "en", "ja", "zh", "cn"}) {
            // A new Page resets the SDK's instance to null before the code is set, so getInstance
            // cannot return one built for the previous language.
            new Page();
            SytadexManager.LANG_CODE = lang;
            String msg = SytadexManager.getInstance().getErrorMsg("ES05");
            assertNotEquals(lang, "", msg);
            messages.add(msg);
        }
        assertEquals(5, messages.size());
        new Page();
        // An unlisted code such as fr gives an empty message.
        SytadexManager.LANG_CODE = "fr";
        assertEquals("", SytadexManager.getInstance().getErrorMsg("ES05"));
    }
}
