/*
 * Callback that hands one boolean result to its receiver.
 */
package com.velvabex.gametools.extra;

public interface BoolCallback {
    void onResult(boolean result);
}
