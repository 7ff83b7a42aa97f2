/*
 * Drives the SDK core through a full app start under Robolectric. The first test points the config
 * request at a closed local port and waits for the retry dialog. It then points the request at the
 * GameHost server and clicks retry until MainActivity receives the splash-end script, checking the
 * Unity answer, the game params and native initialisation. The second test registers a lifecycle
 * listener and starts an unrelated Activity to show it is not tracked. It then launches
 * MainActivity and checks the tracked game activity, the screen-on flag, the login methods and the
 * foreground and background logs.
 */
package com.velvabex.gametools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.velvabex.example.ExampleApplication;
import com.velvabex.example.MainActivity;
import com.velvabex.gametools.config.GTConfig;
import com.velvabex.gametools.extra.IActivityLifeListener;
import com.velvabex.gametools.iap.IAPManager;
import com.velvabex.gametools.iap.IAPMethod;
import com.velvabex.gametools.login.LoginManager;
import com.velvabex.gametools.unity.UnityProxy;
import com.velvabex.gametools.user.GTUser;
import com.velvabex.stubs.GameServerStub;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class GTCoreTest {

    @Test
    public void startGameRetriesTheConfigUntilTheServerAnswers() throws Exception {
        GameServerStub server = GameHost.server();
        int closedPort;
        // Opening a socket on port 0 lets the OS pick a free port, and closing it at once leaves a
        // port with nothing listening, so the config request fails by refused connection rather
        // than by timeout.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // GameHost.server() has already stored its own URL in this property, and this overrides it
        // before launch so the first config request goes to the closed port.
        System.setProperty("gametools.server", "http://127.0.0.1:" + closedPort);
        GameHost.launch();
        // The failed request shows its retry dialog asynchronously, so the main looper is pumped
        // until some dialog exists.
        GameHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog retry = ShadowDialog.getLatestDialog();
        assertEquals("应用配置请求失败，请重试", ((TextView) retry.findViewById(R.id.content)).getText().toString());

        // The working URL is restored before retry is clicked, so the second config request
        // succeeds.
        System.setProperty("gametools.server", server.url());
        List<Object> unityAnswers = new ArrayList<>();
        // The Unity callback is installed before the retry so that the boolean sent when start
        // finishes is captured; the assertion below expects exactly one true.
        UnityProxy.init(GameHost.unity(unityAnswers));
        retry.findViewById(R.id.agree).performClick();
        // Start counts as finished once MainActivity has received the splash-end script.
        GameHost.idleUntil(() -> MainActivity.JS_RECEIVED.contains(GameHost.SPLASH_END));
        assertEquals(Arrays.<Object>asList(true), unityAnswers);
        assertFalse(retry.isShowing());
        // The server's game params hold EnableGEDryRunPayEvent as the string "1", and the config
        // also exposes it parsed into the int field.
        assertEquals("1", GTConfig.GameParamsConfig.getStringForKey("EnableGEDryRunPayEvent"));
        assertEquals(1, GTConfig.GameParamsConfig.EnableGEDryRunPayEvent);

        JavaScriptProxy.startNativeInitialize("aes-key");
        assertTrue(JavaScriptProxy.isNativeInitialize());
        assertEquals("aes-key", GTUser.AESKEY);
        // An empty JSON order for WeChat carries no pay fields, so IAPManager shows the
        // pay-parameter-error toast.
        IAPManager.payWithMethod("{}", IAPMethod.WeChat);
        assertEquals("支付参数错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startTracksTheMainActivityOnly() throws Exception {
        List<String> events = new ArrayList<>();
        // Registered before any activity exists; the list must end with exactly the five
        // MainActivity callbacks in order, so none may come from the other activity.
        GTCore.getInstance().getMainActivityManager().registMainActivityLifeListener(new IActivityLifeListener() {
            public void onCreate(Bundle savedInstanceState) { events.add("create"); }
            public void onStart() { events.add("start"); }
            public void onResume() { events.add("resume"); }
            public void onPause() { events.add("pause"); }
            public void onStop() { events.add("stop"); }
        });
        // A plain Activity set up first; the null game activity and empty event list that follow
        // show that only MainActivity is tracked.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(GTCore.getInstance().getGameActivity());
        assertEquals(0, events.size());

        // Called only so that gametools.server points at a running server before launch; the
        // returned server is not needed.
        GameHost.server();
        ActivityController<MainActivity> controller = GameHost.launch();
        MainActivity main = controller.get();
        assertSame(main, GTCore.getInstance().getGameActivity());
        assertNotEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(Arrays.asList("WeChat", "WeChatQRCode"), Arrays.asList(LoginManager.queryAvailableMethod()));
        // The first MLO log entry is the come-to-foreground message.
        assertEquals("应用回到前台", ShadowLog.getLogsForTag("MLO").get(0).msg);

        controller.pause().stop();
        // One second of looper time is idled before checking, so any work posted for pause and
        // stop has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("create", "start", "resume", "pause", "stop"), events);
        assertEquals("应用退到后台", ShadowLog.getLogsForTag("MLO").get(1).msg);
        // Stopping does not clear the tracked game activity, and it is still not the unrelated
        // activity.
        assertSame(main, GTCore.getInstance().getGameActivity());
        assertNotEquals(other, GTCore.getInstance().getGameActivity());
    }
}
