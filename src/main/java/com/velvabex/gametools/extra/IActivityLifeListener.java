/*
 * Receives the main activity's lifecycle events, relayed by MainActivityManager.
 */
package com.velvabex.gametools.extra;

import android.os.Bundle;

public interface IActivityLifeListener {
    void onCreate(Bundle savedInstanceState);
    void onStart();
    void onResume();
    void onPause();
    void onStop();
}
