/*
 * Callback that hands one String result to its receiver.
 */
package com.velvabex.gametools.extra;

public interface JsonCallback {
    void onResult(String result);
}
