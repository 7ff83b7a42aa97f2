/*
 * Callback that returns a JSON object of dynamic super-properties on request.
 */
package com.velvabex.gametools.analytics;

import org.json.JSONObject;

public interface DynamicPropertiesHandler {
    public JSONObject getDynamicSuperProperties();
}
