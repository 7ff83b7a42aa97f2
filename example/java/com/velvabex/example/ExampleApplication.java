/*
 * Boots the SDK when the process starts. GTCore.init stores the app id and channel and records
 * MainActivity as the game activity. Then BuglyHelper is initialised, one ad adapter with an ecpm
 * of 120 is registered, and the analytics field is added as the tracker named console.
 */
package com.velvabex.example;

import android.app.Application;

import com.velvabex.gametools.GTCore;
import com.velvabex.gametools.ad.AdManager;
import com.velvabex.gametools.analytics.GTAnalytics;
import com.velvabex.gametools.bugly.BuglyHelper;
import com.velvabex.stubs.AdNetworkStub;
import com.velvabex.stubs.AnalyticsStub;

/**
 * The game's Application: starts the SDK and hands it the game's ad network and analytics platform.
 */
public class ExampleApplication extends Application {

    public static final String APP_ID = "gt-example-game";
    public static final String CHANNEL = "Official";

    /**
     * Kept as a field so tests can reach it through the Application and read everything the
     * tracker received.
     */
    public final AnalyticsStub analytics = new AnalyticsStub();

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first because every GTStorage call, including the next ones, needs the storage
        // bound by init.
        GTCore.getInstance().init(this, APP_ID, CHANNEL, MainActivity.class.getName());
        BuglyHelper.init(this, "example-bugly-app-id", false);
        AdManager.registAdapter(new AdNetworkStub(120));
        GTAnalytics.addTracker("console", analytics);
    }
}
