package com.velvabex.gametools.analytics;

/**
 * Alternative callback that returns dynamic properties as one String rather than a JSON object.
 */
public interface StringDynamicPropertiesHandler {
    public String GetDynamicProperties();
}
