/*
 * Callback that reports a success flag together with a JSON object result.
 */
package com.velvabex.gametools.extra;

import org.json.JSONObject;

public interface OperationCallback {
    void onResult(boolean success, JSONObject result);
}
