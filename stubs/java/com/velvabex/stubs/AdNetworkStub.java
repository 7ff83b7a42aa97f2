/*
 * Stand-in for an ad network: not a real one. It stands where a game registers its network's
 * AdAdapter; every ad "shows" at once and reports its show event like a network would.
 */
package com.velvabex.stubs;

import android.app.Activity;

import com.velvabex.gametools.ad.AdAdapter;
import com.velvabex.gametools.ad.RewardedVideoAd;
import com.velvabex.gametools.ad.SplashAd;

public class AdNetworkStub extends AdAdapter {

    private static final String PLATFORM = "StubAdNetwork";

    /**
     * The eCPM this network bids, in cents per thousand shows.
     */
    private final int ecpm;

    public AdNetworkStub(int ecpm) {
        this.ecpm = ecpm;
    }

    @Override
    public void init() {
        System.out.println("[ad network] ready, eCPM " + ecpm);
    }

    @Override
    public void showSplashAd(Activity activity, SplashAd.AdListener listener) {
        System.out.println("[ad network] splash shown and closed");
        listener.onClosed();
    }

    @Override
    public void showInterstitialAd() {
        reportAdShowEvent(PLATFORM, "interstitial-1", "show", "Interstitial", "", ecpm);
    }

    @Override
    public void showFullscreenVideoAd() {
        reportAdShowEvent(PLATFORM, "fullscreen-1", "show", "FullscreenVideo", "", ecpm);
    }

    @Override
    public void showRewardVideoAd(RewardedVideoAd.AdListener listener) {
        reportAdShowEvent(PLATFORM, "rewarded-1", "show", "RewardedVideo", "reward", ecpm);
        listener.onResult(true, true, ecpm);
    }
}
