/*
 * Base class for an ad bridge that AdManager delegates to, where only init must be implemented.
 * The defaults behave as if no ad exists: the splash closes at once, the rewarded video reports
 * not completed, and interstitial and fullscreen do nothing.
 */
package com.velvabex.gametools.ad;

import android.app.Activity;

public abstract class AdAdapter {

    public abstract void init();

    public void showSplashAd(Activity activity, SplashAd.AdListener listener) {
        listener.onClosed();
    }

    public void showInterstitialAd() {

    }

    public void showFullscreenVideoAd() {

    }

    public void showRewardVideoAd(RewardedVideoAd.AdListener listener) {
        listener.onResult(false, false, 0);
    }

    /**
     * Defaults to true even with no ad, unlike AdManager, which returns false without an adapter.
     */
    public boolean isRewardVideoAdReady() {
        return true;
    }

    /**
     * Sends the event to AdManager's registered watchers.
     */
    public void reportAdShowEvent(String adPlatform, String adId, String eventName, String adUnit, String scene, float ecpm) {
        AdManager.reportAdShowEvent(adPlatform, adId, eventName, adUnit, scene, ecpm);
    }

}
