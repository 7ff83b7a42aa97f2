package com.velvabex.gametools;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.velvabex.gametools.ad.AdManager;
import com.velvabex.gametools.config.GTConfig;
import com.velvabex.gametools.extra.ActivityMainListener;
import com.velvabex.gametools.extra.BoolCallback;
import com.velvabex.gametools.extra.MainActivityManager;
import com.velvabex.gametools.extra.MyLifecycleObserver;
import com.velvabex.gametools.extra.SDKManager;
import com.velvabex.gametools.iap.IAPManager;
import com.velvabex.gametools.login.LoginManager;
import com.velvabex.gametools.storage.GTStorage;
import com.velvabex.gametools.uitls.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's start: the game's Application calls init, the game calls startGame through
 * JavaScriptProxy or UnityProxy.
 */
public final class GTCore {

    private static final String TAG = "GTCore";

    private static final GTCore INSTANCE = new GTCore();

    private MainActivityManager mainActivityManager;

    /**
     * Callbacks waiting for the start to finish; null while no start is under way.
     */
    private List<BoolCallback> startCallbacks;

    /**
     * Set once the first start has finished; init clears it again.
     */
    private boolean started;

    private GTCore() {
    }

    public static GTCore getInstance() {
        return INSTANCE;
    }

    /**
     * Called from the game's Application.onCreate.
     *
     * @param mainActivityNames the class names of the game's main activities, separated by |
     */
    public void init(Application app, String appId, String channel, String mainActivityNames) {
        // Must come first, since the two writes below need the preferences bound.
        GTStorage.init(app);
        GTStorage.setStorage("INTERNAL_STORAGE_APPID", appId);
        GTStorage.setStorage("INTERNAL_DISTRIBUTION_CHANNEL", channel);
        mainActivityManager = new MainActivityManager(mainActivityNames);
        // INSTANCE is static and can outlive one Application, so a repeated init clears any
        // earlier start's state.
        startCallbacks = null;
        started = false;
        app.registerActivityLifecycleCallbacks(new ActivityMainListener());
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new MyLifecycleObserver());
    }

    public MainActivityManager getMainActivityManager() {
        return mainActivityManager;
    }

    public Activity getGameActivity() {
        return mainActivityManager.getMainActivity();
    }

    /**
     * Fetches the config, inits the SDKs, logins, ads and products, shows the splash ad, then
     * answers true. A later call does not start again: it is answered once the start has finished.
     */
    public void startGame(BoolCallback callback) {
        boolean alreadyStarted;
        // The decision is made under the lock, so two concurrent calls cannot both begin a start.
        // Callbacks are always called outside the lock.
        synchronized (this) {
            // A start is under way: this caller is answered together with the others by onStarted.
            if (startCallbacks != null) {
                startCallbacks.add(callback);
                return;
            }
            alreadyStarted = started;
            if (!alreadyStarted) {
                startCallbacks = new ArrayList<>();
                startCallbacks.add(callback);
            }
        }
        // Already started: answered at once, on the calling thread.
        if (alreadyStarted) {
            callback.onResult(true);
            return;
        }
        Logger.d(TAG, "start game");
        // Everything below waits for the config to arrive. The splash ad is last, and its end
        // calls onStarted.
        GTConfig.fetchGameConfig(() -> {
            Activity activity = getGameActivity();
            SDKManager.init(activity);
            LoginManager.init(activity);
            AdManager.init();
            IAPManager.init();
            // onStarted is called only from here. Until the splash ad calls back, every startGame
            // call keeps waiting.
            AdManager.showSplashAd(activity, this::onStarted);
        });
    }

    /**
     * Takes the waiting list under the lock and answers outside it. A callback that calls
     * startGame again is then answered at once instead of being queued.
     */
    private void onStarted() {
        List<BoolCallback> callbacks;
        synchronized (this) {
            started = true;
            callbacks = startCallbacks;
            startCallbacks = null;
        }
        Logger.d(TAG, "game started");
        for (BoolCallback callback : callbacks) {
            callback.onResult(true);
        }
    }
}
