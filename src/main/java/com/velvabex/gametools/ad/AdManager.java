/*
 * Static facade over one registered AdAdapter plus a list of award watchers. Callers register an
 * adapter first and then call init. Each show or query call checks for an adapter and, if none is
 * set, falls back to a no-ad result instead of failing. Adapters send show events back through
 * reportAdShowEvent, which passes them to every watcher.
 */
package com.velvabex.gametools.ad;

import android.app.Activity;

import com.velvabex.gametools.GTCore;

import java.util.LinkedList;
import java.util.TimerTask;

public class AdManager {

    /**
     * No locking and no removal. Adding the same watcher twice makes it fire twice per event.
     */
    final private static LinkedList<AdAwardWatcher> AD_AWARD_WATCHERS = new LinkedList<>();
    private static AdAdapter ADAPTER;

    public static void init() {
        if (null != ADAPTER) {
            ADAPTER.init();
        }
    }

    public static boolean isRewardVideoAdReady() {
        if (null != ADAPTER) {
            return ADAPTER.isRewardVideoAdReady();
        } else {
            return false;
        }
    }

    /**
     * Replaces any earlier adapter without calling init. Call init afterwards, because init does
     * nothing while no adapter is set.
     */
    public static void registAdapter(AdAdapter adapter) {
        ADAPTER = adapter;
    }

    protected static void reportAdShowEvent(String adPlatform, String adId, String eventName, String adUnit, String scene, float ecpm) {
        // Watchers run in the order they were registered, on the caller's thread, and get the
        // arguments unchanged.
        for (AdAwardWatcher watcher : AD_AWARD_WATCHERS) {
            watcher.onAward(adPlatform, adId, eventName, adUnit, scene, ecpm);
        }
    }

    public static void showFullscreenVideoAd() {
        if (ADAPTER != null) {
            ADAPTER.showFullscreenVideoAd();
        }
    }

    public static void showInterstitialAd() {
        if (ADAPTER != null) {
            ADAPTER.showInterstitialAd();
        }
    }

    public static void showRewardVideoAd(final RewardedVideoAd.AdListener listener) {
        if (ADAPTER != null) {
            // Posts the work to the UI thread of GTCore's game activity. The TimerTask serves only
            // as the Runnable. ADAPTER is read when the task runs, not when it is posted.
            GTCore.getInstance().getGameActivity().runOnUiThread(new TimerTask() {
                @Override
                public void run() {
                    // The wrapper passes results through unchanged, so the caller's listener runs
                    // on whatever thread the adapter reports from.
                    ADAPTER.showRewardVideoAd(new RewardedVideoAd.AdListener() {
                        @Override
                        public void onResult(boolean isCompleted, boolean isClicked, int ecpm) {
                            listener.onResult(isCompleted, isClicked, ecpm);
                        }
                    });
                }
            });

        } else {
            // Without an adapter, the listener fires synchronously on the calling thread with not
            // completed, not clicked and ecpm 0.
            listener.onResult(false, false, 0);
        }
    }

    public static void showSplashAd(Activity act, SplashAd.AdListener listener) {
        if (null != ADAPTER) {
            ADAPTER.showSplashAd(act, listener);
        } else if (null != listener) {
            listener.onClosed();
        }
    }

    public static void watchAdAward(AdAwardWatcher listener) {
        AD_AWARD_WATCHERS.add(listener);
    }

    public interface AdAwardWatcher {
        void onAward(String adPlatform, String adId, String eventName, String adUnit, String scene, float ecpm);
    }
}
