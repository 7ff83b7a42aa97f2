/*
 * Root of the ad kinds: a type tag, its string form, and a readiness check.
 */
package com.velvabex.gametools.ad;

public abstract class BaseAd {

    protected AdType adType;
    protected String adTypeStr;

    abstract public boolean isReady();
}
