/*
 * Checks that JavaScriptProxy holds back JS sent before the game is ready and delivers it to
 * MainActivity once start finishes. It also checks the exact strings built for callCallback and
 * invokeCallback.
 */
package com.velvabex.gametools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velvabex.example.ExampleApplication;
import com.velvabex.example.MainActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class JSBridgeTest {

    @Test
    public void jsSentBeforeTheGameIsReadyWaitsThenCallbacksReachTheGame() throws Exception {
        GameHost.server();
        GameHost.launch();
        JavaScriptProxy.runJSCode("boot()");
        // Code sent right after launch has not reached MainActivity yet.
        assertFalse(MainActivity.JS_RECEIVED.contains("boot()"));
        GameHost.idleUntil(() -> MainActivity.JS_RECEIVED.contains(GameHost.SPLASH_END));
        // The held-back code is delivered first, ahead of the splash-end script.
        assertEquals("boot()", MainActivity.JS_RECEIVED.get(0));

        MainActivity.JS_RECEIVED.clear();
        // Arguments are written by type: strings quoted, numbers and booleans bare, JSONObjects as
        // JSON text; a null array yields only the callback name.
        JavaScriptProxy.callJSCallback("cb", new Object[]{"s", 2, true, new JSONObject().put("a", 1)});
        JavaScriptProxy.callJSCallback("none", null);
        // The JSON payload sits inside single quotes, so it is escaped once more: the single quote
        // gains a backslash, and each backslash already present is doubled.
        JavaScriptProxy.callJSCallbackWithJson("cb", new JSONObject().put("k", "it's \"q\" \\"));
        assertEquals(Arrays.asList(
                "AppProxy.PROXY.callCallback(\"cb\",\"s\",2,true,{\"a\":1})",
                "AppProxy.PROXY.callCallback(\"none\")",
                "gt.native.invokeCallback('cb',true,'{\"k\":\"it\\'s \\\\\"q\\\\\" \\\\\\\\\"}')"),
                MainActivity.JS_RECEIVED);
    }
}
