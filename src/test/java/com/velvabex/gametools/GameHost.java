package com.velvabex.gametools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.velvabex.example.MainActivity;
import com.velvabex.gametools.extra.NativeCallback;
import com.velvabex.stubs.GameServerStub;
import com.velvabex.wechathelper.AutoInitProvider;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example game as Android would, against one stand-in server per test JVM.
 */
public final class GameHost {

    public static final String SPLASH_END = "AppProxy.afterSplashAd();console.log('Splash is end.');";

    /**
     * Created on the first call and reused by later ones.
     */
    private static GameServerStub SERVER;

    private GameHost() {
    }

    public static GameServerStub server() throws Exception {
        if (SERVER == null) {
            SERVER = GameServerStub.start();
            // The property is set only on creation, so a test that points it elsewhere has to set
            // it back itself.
            System.setProperty("gametools.server", SERVER.url());
        }
        return SERVER;
    }

    /**
     * The providers Android creates at app start, then the main activity.
     */
    public static ActivityController<MainActivity> launch() {
        // Content providers are created before any activity at app start, so they come first here
        // too.
        Robolectric.setupContentProvider(AutoInitProvider.class);
        Robolectric.setupContentProvider(InitializationProvider.class);
        // Cleared so a wait on JS_RECEIVED sees only this launch's scripts.
        MainActivity.JS_RECEIVED.clear();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * launch, then waits until the SDK's start has finished; answers the server.
     */
    public static GameServerStub startGame() throws Exception {
        GameServerStub server = server();
        launch();
        idleUntil(() -> MainActivity.JS_RECEIVED.contains(SPLASH_END));
        return server;
    }

    /**
     * A Unity callback that keeps every answer it gets.
     */
    public static NativeCallback unity(List<Object> answers) {
        return new NativeCallback() {
            public void OnBoolResult(boolean result) { answers.add(result); }
            public void OnIntResult(int result) { answers.add(result); }
            public void OnStringResult(String result) { answers.add(result); }
            // A void answer is kept as null so it still counts as an answer.
            public void OnVoidResult() { answers.add(null); }
        };
    }

    /**
     * Runs the main looper, whose clock moves on as it goes, until the condition holds.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms looper time, 10 s in all; the 10 ms real sleep gives the
        // server's threads time to answer.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checked once more so a condition that turned true in the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
