/*
 * Lists the five ad formats. BaseAd stores one of them in adType.
 */
package com.velvabex.gametools.ad;

public enum AdType {
    Splash,
    Banner,
    RewardedVideo,
    Interstitial, //中间页广告
    FullscreenVideo; //全屏视频广告
}
