/*
 * Base class each analytics backend extends. GTAnalytics keeps instances keyed by tag and forwards
 * every call to each of them. Subclasses decide what each property operation means.
 */
package com.velvabex.gametools.analytics;

import org.json.JSONObject;

public abstract class EventTracker {

    /**
     * Set by GTAnalytics.addTracker to its registration key. The constructor leaves it null.
     */
    public String tag;

    public EventTracker() {
    }

    abstract public void addUserProperties(JSONObject properties);

    abstract public void appendUserProperties(JSONObject properties);

    abstract public void setDefaultProperties(JSONObject properties);

    abstract public void setDynamicProperties(DynamicPropertiesHandler handler);

    abstract public void setUserFirstProperties(JSONObject properties);

    abstract public void setUserProperties(JSONObject properties);

    abstract public void timeEvent(String eventName);

    abstract public void track(String eventName, JSONObject properties);

    abstract public void trackFirst(String eventName, JSONObject properties);

    abstract public void uniqAppendUserProperties(JSONObject properties);
}
