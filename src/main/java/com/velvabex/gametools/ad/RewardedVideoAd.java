/*
 * Rewarded video whose subclasses report completion, click and ecpm to an AdListener. The ecpm
 * field starts at zero.
 */
package com.velvabex.gametools.ad;

public abstract class RewardedVideoAd extends BaseAd {

    protected AdListener mListener;
    protected int ecpm = 0;

    abstract public void showRewardVideoAd(AdListener listener);

    public interface AdListener {

        void onResult(boolean isCompleted, boolean isClicked, int ecpm);
    }
}
