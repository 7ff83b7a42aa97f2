/*
 * Lifecycle observer that only logs when its owner resumes or pauses. Its other overrides just
 * delegate to the interface defaults. Which lifecycle it watches depends on where it is
 * registered.
 */
package com.velvabex.gametools.extra;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.velvabex.gametools.uitls.Logger;

public class MyLifecycleObserver implements DefaultLifecycleObserver {

    private static final String TAG = "MLO";

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        // The default methods do nothing, so delegating to them behaves the same as not
        // overriding.
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    // 应用回到前台
    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        Logger.i(TAG, "应用回到前台");
    }

    // 应用退到后台
    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        Logger.i(TAG, "应用退到后台");
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

}
