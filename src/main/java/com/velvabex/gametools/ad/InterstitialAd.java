/*
 * Interstitial kind of BaseAd that adds nothing beyond isReady.
 */
package com.velvabex.gametools.ad;

public abstract class InterstitialAd extends BaseAd {

}
