/*
 * Stand-in for an analytics platform: not a real one. It prints every call it gets, with the
 * dynamic properties of the moment on each event, and keeps the lines it printed.
 */
package com.velvabex.stubs;

import com.velvabex.gametools.analytics.DynamicPropertiesHandler;
import com.velvabex.gametools.analytics.EventTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class AnalyticsStub extends EventTracker {

    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private DynamicPropertiesHandler dynamicProperties;

    private void print(String call, Object value) {
        String line = call + " " + value;
        received.add(line);
        System.out.println("[analytics " + tag + "] " + line);
    }

    private void event(String call, String eventName, JSONObject properties) {
        JSONObject dynamic = dynamicProperties == null ? null : dynamicProperties.getDynamicSuperProperties();
        print(call, eventName + " " + properties + (dynamic == null ? "" : " " + dynamic));
    }

    @Override
    public void addUserProperties(JSONObject properties) {
        print("addUserProperties", properties);
    }

    @Override
    public void appendUserProperties(JSONObject properties) {
        print("appendUserProperties", properties);
    }

    @Override
    public void setDefaultProperties(JSONObject properties) {
        print("setDefaultProperties", properties);
    }

    @Override
    public void setDynamicProperties(DynamicPropertiesHandler handler) {
        dynamicProperties = handler;
    }

    @Override
    public void setUserFirstProperties(JSONObject properties) {
        print("setUserFirstProperties", properties);
    }

    @Override
    public void setUserProperties(JSONObject properties) {
        print("setUserProperties", properties);
    }

    @Override
    public void timeEvent(String eventName) {
        print("timeEvent", eventName);
    }

    @Override
    public void track(String eventName, JSONObject properties) {
        event("track", eventName, properties);
    }

    @Override
    public void trackFirst(String eventName, JSONObject properties) {
        event("trackFirst", eventName, properties);
    }

    @Override
    public void uniqAppendUserProperties(JSONObject properties) {
        print("uniqAppendUserProperties", properties);
    }
}
