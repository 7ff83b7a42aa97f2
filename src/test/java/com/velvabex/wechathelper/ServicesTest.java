/*
 * Exercises several SDK services in one Robolectric test under ExampleApplication: the Bugly
 * crash-report user id and channel, Utils' MD5 and phone-number checks, the WeChat
 * customer-service chat where it is not supported, and an HTTP request that fails.
 * GameHost.startGame() comes first, before any helper is used.
 */
package com.velvabex.wechathelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.crashreport.CrashReport;
import com.velvabex.example.ExampleApplication;
import com.velvabex.gametools.GameHost;
import com.velvabex.gametools.bugly.BuglyHelper;
import com.velvabex.gametools.uitls.HTTPUtils;
import com.velvabex.gametools.uitls.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ServicesTest {

    @Test
    public void crashReportsUtilsCustomerServiceAndServerErrors() throws Exception {
        GameHost.startGame();
        BuglyHelper.setUserId("user-7");
        BuglyHelper.setChannel("Official");
        assertEquals("user-7", CrashReport.getUserId());
        assertEquals("Official", CrashReport.getAppChannel());

        // The result is upper-case hex of the standard MD5 of "abc". An empty input is expected to
        // give an empty result, not the digest of no bytes.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Utils.md5("abc"));
        assertEquals("", Utils.md5(""));
        // An 11-digit number starting 13 passes and one starting 12 fails. Null gives false
        // instead of throwing.
        assertTrue(Utils.isValidPhoneNumber("13912345678"));
        assertFalse(Utils.isValidPhoneNumber("12912345678"));
        assertFalse(Utils.isValidPhoneNumber(null));

        WeChatHelper.openCustomerServiceChat("corp-id", "https://kf.example/chat");
        // Robolectric keeps the latest toast, so the test can read back the unsupported-feature
        // message.
        assertEquals("不支持此功能", ShadowToast.getTextOfLatestToast());

        List<JSONObject> failures = new ArrayList<>();
        // getUrl builds a path that the game server stub does not serve. The stub answers unknown
        // paths with an empty 404, which is expected to reach onFail with code 404.
        HTTPUtils.httpGetWithAppid(HTTPUtils.getUrl("/no/such/path"), new HTTPUtils.HttpListener() {
            public void onSuccess(JSONObject result) { }
            public void onFail(JSONObject result) { failures.add(result); }
        });
        // The answer arrives asynchronously, so the test waits until onFail has stored it before
        // reading it.
        GameHost.idleUntil(() -> !failures.isEmpty());
        assertEquals(404, failures.get(0).getInt("code"));
    }
}
