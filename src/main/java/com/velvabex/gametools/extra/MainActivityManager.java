/*
 * Holds the set of class names treated as main activities, the current main activity, and the
 * registered lifecycle listeners. ActivityMainListener sets mainActivity and calls the
 * package-private lifecycle methods, and each of these passes the event to every registered
 * listener. Listeners are kept in a HashSet, so registering the same instance twice has no effect
 * and the order of delivery is not defined.
 */
package com.velvabex.gametools.extra;

import android.app.Activity;
import android.os.Bundle;

import com.velvabex.gametools.uitls.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class MainActivityManager {

    /**
     * Log tag.
     */
    private static final String TAG = "MainActivityManager";

    /**
     * Set by ActivityMainListener when a matching activity is created or resumed; null before
     * that.
     */
    Activity mainActivity;

    private final Set<IActivityLifeListener> lifeListeners = new HashSet<>();
    //本应用的主游戏界面类名，可能有多个通过|分开
    final Set<String> _mainActivityName = new HashSet<>();

    public MainActivityManager(String mainActivityName) {
        // Splits on a literal pipe, so "a.Main|a.Game" yields two names; String.split drops
        // trailing empty strings, so a trailing "|" adds no empty entry.
        this._mainActivityName.addAll(Arrays.asList(mainActivityName.split("\\|")));
        Logger.d(TAG, "MainActivity name is " + mainActivityName);
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    void onCreate(Bundle savedInstanceState) {
        for (IActivityLifeListener listener : this.lifeListeners) {
            listener.onCreate(savedInstanceState);
        }
    }

    void onPause() {
        for (IActivityLifeListener listener : this.lifeListeners) {
            listener.onPause();
        }
    }

    void onResume() {
        for (IActivityLifeListener listener : this.lifeListeners) {
            listener.onResume();
        }
    }

    void onStart() {
        for (IActivityLifeListener listener : this.lifeListeners) {
            listener.onStart();
        }
    }

    void onStop() {
        for (IActivityLifeListener listener : this.lifeListeners) {
            listener.onStop();
        }
    }

    public void registMainActivityLifeListener(IActivityLifeListener listener) {
        this.lifeListeners.add(listener);
    }

}
