/*
 * Splash ad kind whose listener only hears that the splash closed.
 */
package com.velvabex.gametools.ad;

public abstract class SplashAd extends BaseAd {

    public interface AdListener {
        void onClosed();
    }
}
