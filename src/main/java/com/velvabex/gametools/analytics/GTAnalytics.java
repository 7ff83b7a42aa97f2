/*
 * Passes analytics calls to every registered EventTracker. Trackers live in a HashMap keyed by
 * tag, so the order in which they are called is unspecified, and adding under an existing tag
 * replaces the earlier tracker. Calls made before a tracker is added are not replayed to it. Only
 * the dynamic-properties handler is kept in a shared static field.
 */
package com.velvabex.gametools.analytics;

import com.velvabex.gametools.uitls.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class GTAnalytics {

    private static final String TAG = "GTAnalytics";

    /**
     * Each forwarding method iterates values(), so adding a tracker during an iteration throws
     * ConcurrentModificationException.
     */
    private static final Map<String, EventTracker> TRACKERS = new HashMap<>();

    /**
     * Latest handler passed to setDynamicProperties. Every wrapper reads this field on each call,
     * so a later call switches the source even for trackers wrapped earlier.
     */
    private static DynamicPropertiesHandler __DynamicPropertiesHandler;

    public static void addTracker(String tag, EventTracker tracker) {
        Logger.d(TAG, "添加统计分析平台：" + tag);
        // Overwrites the tracker's tag. If one tracker is added under tags "a" and "b", it keeps
        // tag "b" but stays in the map under both keys and receives each call twice.
        tracker.tag = tag;
        TRACKERS.put(tag, tracker);
    }

    public static void addUserProperties(JSONObject properties) {
        for (EventTracker tracker : TRACKERS.values()) {
            tracker.addUserProperties(properties);
        }
    }

    public static void appendUserProperties(JSONObject properties) {
        for (EventTracker tracker : TRACKERS.values()) {
            tracker.appendUserProperties(properties);
        }
    }

    public static void setDefaultProperties(JSONObject properties) {
        for (EventTracker tracker : TRACKERS.values()) {
            tracker.setDefaultProperties(properties);
        }
    }

    public static void setDynamicProperties(DynamicPropertiesHandler handler) {
        __DynamicPropertiesHandler = handler;
        for (EventTracker tracker : TRACKERS.values()) {
            // Each tracker gets a fresh wrapper instead of the raw handler. A tracker added after
            // this call gets no wrapper until this method runs again.
            tracker.setDynamicProperties(new DynamicPropertiesHandler() {
                @Override
                public JSONObject getDynamicSuperProperties() {
                    if (__DynamicPropertiesHandler != null) {
                        return __DynamicPropertiesHandler.getDynamicSuperProperties();
                    }
                    // Reached when the handler was set to null, so trackers then receive null
                    // properties.
                    return null;
                }
            });
        }
    }

    public static void setUserFirstProperties(JSONObject properties) {
        for (EventTracker tracker : TRACKERS.values()) {
            tracker.setUserFirstProperties(properties);
        }
    }

    public static void setUserProperties(JSONObject properties) {
        for (EventTracker tracker : TRACKERS.values()) {
            tracker.setUserProperties(properties);
        }
    }

    public static void timeEvent(String eventName) {
        for (EventTracker tracker : TRACKERS.values()) {
            tracker.timeEvent(eventName);
        }
    }

    public static void track(String eventName, JSONObject properties) {
        // Logs only the event name, never the properties. The log line is written even when no
        // tracker is registered.
        Logger.d(TAG, "track: %s", eventName);
        for (EventTracker tracker : TRACKERS.values()) {
            tracker.track(eventName, properties);
        }
    }

    public static void trackFirst(String eventName, JSONObject properties) {
        Logger.d(TAG, "trackFirst: %s", eventName);
        for (EventTracker tracker : TRACKERS.values()) {
            tracker.trackFirst(eventName, properties);
        }
    }

    public static void uniqAppendUserProperties(JSONObject properties) {
        for (EventTracker tracker : TRACKERS.values()) {
            tracker.uniqAppendUserProperties(properties);
        }
    }


}
