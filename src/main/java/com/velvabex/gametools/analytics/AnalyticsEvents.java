/*
 * Constants for event names passed to GTAnalytics.track. The string values, not the field names,
 * reach the trackers, so "register" and "login" arrive in lower case.
 */
package com.velvabex.gametools.analytics;

public class AnalyticsEvents {
    public static final String Register = "register";
    public static final String Login = "login";
    public static final String VideoAdEnded = "VideoAdEnded";
    public static final String VideoAdClosed = "VideoAdClosed";
    public static final String ClientTrackPay = "ClientTrackPay";
    public static final String GravityEngineTrackPay = "GravityEngineTrackPay";
    public static final String ClientTrackKeyAction = "ClientTrackKeyAction";

    /**
     * Holds only static constants, so instances carry no state.
     */
    public AnalyticsEvents() {
    }
}
