package com.velvabex.gametools.extra;

/**
 * Callback that only signals completion.
 */
public interface VoidCallback {
    /**
     * No result or error is passed.
     */
    void onResult();
}
