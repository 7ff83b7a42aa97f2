/*
 * Application-wide lifecycle hook that turns on keep-screen-on for every created activity. When an
 * activity's fully qualified class name is one of the configured main activity names, it forwards
 * that activity's create, start, resume, pause and stop events to the MainActivityManager. On
 * create and resume it also stores that activity as the manager's mainActivity, which is what
 * getMainActivity later returns to code that shows dialogs. Save-state and destroy events do
 * nothing, so mainActivity is not cleared when the activity is destroyed. The manager is fetched
 * from GTCore on every event, so it must already exist before the first activity is created.
 */
package com.velvabex.gametools.extra;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvabex.gametools.GTCore;
import com.velvabex.gametools.uitls.Logger;

public final class ActivityMainListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Log Tag。
     */
    private static final String TAG = "AML";

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        String className = activity.getClass().getName();
        // Applied before the name check, so every activity gets the flag, not just the main ones.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger.d(TAG, "Activity %s created.", className);
        MainActivityManager mainActivityManager = GTCore.getInstance().getMainActivityManager();
        // Only an exact name match counts: with "a.Main|a.Game" configured, a subclass named
        // a.MainEx is not treated as a main activity.
        if (mainActivityManager._mainActivityName.contains(className)) {
            Logger.d(TAG, "游戏主要Activity:" + className);
            mainActivityManager.mainActivity = activity;
            mainActivityManager.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        String className = activity.getClass().getName();
        Logger.d(TAG, "Activity %s started.", className);
        MainActivityManager mainActivityManager = GTCore.getInstance().getMainActivityManager();
        if (mainActivityManager._mainActivityName.contains(className)) {
            mainActivityManager.onStart();
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        String className = activity.getClass().getName();
        Logger.d(TAG, "Activity %s resumed.", className);
        MainActivityManager mainActivityManager = GTCore.getInstance().getMainActivityManager();
        if (mainActivityManager._mainActivityName.contains(className)) {
            // Reassigned on every resume, so when several main activities exist, the most recently
            // resumed one becomes the target.
            mainActivityManager.mainActivity = activity;
            mainActivityManager.onResume();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        String className = activity.getClass().getName();
        Logger.d(TAG, "Activity %s paused.", className);
        MainActivityManager mainActivityManager = GTCore.getInstance().getMainActivityManager();
        if (mainActivityManager._mainActivityName.contains(className)) {
            mainActivityManager.onPause();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        String className = activity.getClass().getName();
        Logger.d(TAG, "Activity %s stoped.", className);
        MainActivityManager mainActivityManager = GTCore.getInstance().getMainActivityManager();
        if (mainActivityManager._mainActivityName.contains(className)) {
            mainActivityManager.onStop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
}
