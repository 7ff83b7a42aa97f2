/*
 * Callback with one result method per type: boolean, int, String or no value.
 */
package com.velvabex.gametools.extra;

public interface NativeCallback {
    void OnBoolResult(boolean result);
    void OnIntResult(int result);
    void OnStringResult(String result);
    void OnVoidResult();
}
