/*
 * Runs the whole start sequence on Robolectric and prints what it produced. It starts
 * GameServerStub and points the gametools.server system property at its URL, which HTTPUtils
 * reads. It creates both content providers by hand and sets up MainActivity. It then polls until
 * the splash-end JS arrives or about 20 seconds pass. Finally it prints the fetched config, the
 * login methods and every JS line received, and fails if the splash-end line never came.
 */
package com.velvabex.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.velvabex.gametools.config.GTConfig;
import com.velvabex.gametools.login.LoginManager;
import com.velvabex.stubs.GameServerStub;
import com.velvabex.wechathelper.AutoInitProvider;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the example game on Robolectric, the Android host here: the stand-in server, the
 * providers Android would create, then the main activity; it runs until the SDK's start has
 * finished. Not part of the test run: README names its command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class RunExample {

    /**
     * The exact JS the game receives once the splash ad has ended, used as the sign that startGame
     * has finished.
     */
    private static final String SPLASH_END = "AppProxy.afterSplashAd();console.log('Splash is end.');";

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        GameServerStub server = GameServerStub.start();
        // Set before any request, so HTTPUtils.redirect sends every SDK URL to the local server.
        System.setProperty("gametools.server", server.url());
        Robolectric.setupContentProvider(AutoInitProvider.class);
        Robolectric.setupContentProvider(InitializationProvider.class);
        Robolectric.buildActivity(MainActivity.class).setup();
        // At most 400 rounds of 50 ms, about 20 s. The sleep lets worker threads such as HTTP
        // requests progress, and the idle runs main-looper tasks posted or delayed during that
        // time.
        for (int i = 0; i < 400 && !MainActivity.JS_RECEIVED.contains(SPLASH_END); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        System.out.println("== config fetched: WeChatOpenAppId " + GTConfig.GameParamsConfig.WeChatOpenAppId
                + ", ServerRegion " + GTConfig.GameParamsConfig.getStringForKey("ServerRegion"));
        System.out.println("== login methods: " + Arrays.toString(LoginManager.queryAvailableMethod()));
        System.out.println("== JS received by the game:");
        for (String js : MainActivity.JS_RECEIVED) {
            System.out.println(js);
        }
        assertTrue("the SDK's start did not finish", MainActivity.JS_RECEIVED.contains(SPLASH_END));
    }
}
