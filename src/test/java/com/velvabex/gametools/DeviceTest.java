/*
 * Robolectric tests of the device and storage calls JavaScriptProxy offers the game after launch.
 * The first checks the launch query and ids, then the screen size and safe area after an 80-pixel
 * top cutout is injected through the view root's insets controller. It also checks the privacy
 * policy rule and the language tag. The second round-trips each storage type and checks the ticket
 * flag, the clipboard and vibration.
 */
package com.velvabex.gametools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Vibrator;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.ViewRootImpl;

import com.velvabex.example.ExampleApplication;
import com.velvabex.example.MainActivity;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class DeviceTest {

    @Test
    public void launchAndSystemInfo() throws Exception {
        GameHost.server();
        MainActivity activity = GameHost.launch().get();
        // The query carries the app id and distributionChannel stored by GTCore.init, while its
        // channel field is empty.
        JSONObject query = new JSONObject(JavaScriptProxy.getLaunchOptionsSync()).getJSONObject("query");
        assertEquals(ExampleApplication.APP_ID, query.getString("appId"));
        assertEquals("", query.getString("channel"));
        assertEquals(ExampleApplication.CHANNEL, query.getString("distributionChannel"));
        assertEquals(ExampleApplication.APP_ID, JavaScriptProxy.getAppId());
        assertEquals(activity.getPackageName(), JavaScriptProxy.getPackageName());

        // a cutout 80 pixels high at the top of the screen
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        // Copies the current insets state, adds the cutout and feeds it back as a system change;
        // the idle below lets the resulting layout pass run before reading.
        InsetsState insets = new InsetsState(root.getInsetsController().getState(), true);
        // Insets of 80 px at the top, with the cutout rectangle spanning x 100 to 200 and y 0 to
        // 80.
        insets.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(100, 0, 200, 80), null, null));
        root.getInsetsController().onStateChanged(insets);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject info = new JSONObject(JavaScriptProxy.getSystemInfoSync());
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        assertEquals(width, info.getInt("screenWidth"));
        assertEquals(height, info.getInt("screenHeight"));
        JSONObject safeArea = info.getJSONObject("safeArea");
        // Only the top 80 px are cut off: the width stays full and the height shrinks by 80, so a
        // 480x800 screen would give 480x720.
        assertEquals(80, safeArea.getInt("top"));
        assertEquals(width, safeArea.getInt("width"));
        assertEquals(height - 80, safeArea.getInt("height"));

        // Fresh storage: the policy has not been accepted.
        assertFalse(JavaScriptProxy.isPolicyOk());
        JavaScriptProxy.setStorage("PRIVACY_POLICY", true);
        assertTrue(JavaScriptProxy.isPolicyOk());
        JavaScriptProxy.setStorage("PRIVACY_POLICY", false);
        // With PRIVACY_POLICY false, setting the distribution channel to this value is still
        // enough for isPolicyOk to answer true.
        JavaScriptProxy.setStorage("INTERNAL_DISTRIBUTION_CHANNEL", "XiaoQi");
        assertTrue(JavaScriptProxy.isPolicyOk());

        // getLanguage follows the current default locale: language zh and country CN give zh-CN.
        Locale.setDefault(Locale.CHINA);
        assertEquals("zh-CN", JavaScriptProxy.getLanguage());
    }

    @Test
    public void storageClipboardAndVibration() throws Exception {
        GameHost.server();
        MainActivity activity = GameHost.launch().get();
        JavaScriptProxy.setStorage("s", "text");
        JavaScriptProxy.setStorage("b", true);
        JavaScriptProxy.setStorage("i", 7);
        JavaScriptProxy.setStorage("f", 1.5f);
        // 1 << 40 is beyond int range, so this checks that longs are stored without truncation.
        JavaScriptProxy.setStorage("l", 1L << 40);
        JavaScriptProxy.setStorage("set", Collections.singleton("a"));
        assertEquals("text", JavaScriptProxy.getStorage("s", ""));
        assertTrue(JavaScriptProxy.getStorage("b", false));
        assertEquals(7, JavaScriptProxy.getStorage("i", 0));
        assertEquals(1.5f, JavaScriptProxy.getStorage("f", 0f), 0);
        assertEquals(1L << 40, JavaScriptProxy.getStorage("l", 0L));
        // The cast selects the Set overload, since a bare null would be ambiguous.
        assertEquals(Collections.singleton("a"), JavaScriptProxy.getStorage("set", (Set<String>) null));
        // A missing key returns the given default.
        assertEquals("fallback", JavaScriptProxy.getStorage("missing", "fallback"));

        assertFalse(JavaScriptProxy.hasTicket());
        // hasTicket turns true once this storage key holds a value.
        JavaScriptProxy.setStorage("VELVABEX_USER_TICKET", "ticket");
        assertTrue(JavaScriptProxy.hasTicket());

        // The clipboard reads as empty before anything is copied.
        assertEquals("", JavaScriptProxy.getClipboardData());
        // Non-ASCII text checks that the clipboard keeps characters intact.
        JavaScriptProxy.setClipboardData("邀请码 42");
        assertEquals("邀请码 42", JavaScriptProxy.getClipboardData());

        JavaScriptProxy.vibrate(50);
        // Robolectric's vibrator shadow records the last duration, which should be the 50 ms
        // passed in.
        assertEquals(50, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
