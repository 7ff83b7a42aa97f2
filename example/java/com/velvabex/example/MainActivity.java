package com.velvabex.example;

import android.app.Activity;
import android.os.Bundle;

import com.velvabex.gametools.JavaScriptProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The game's main Activity. Its JS engine is a stand-in that prints every line of JS the SDK
 * sends it; at boot it asks for the platform, as a Cocos game does.
 */
public class MainActivity extends Activity {

    /**
     * Static, so tests and RunExample can read it after the activity is built. Synchronized
     * because it is read while the SDK may still be adding to it.
     */
    public static final List<String> JS_RECEIVED = Collections.synchronizedList(new ArrayList<>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JavaScriptProxy.setJSCodeRunner(code -> {
            System.out.println("[JS] " + code);
            JS_RECEIVED.add(code);
        });
        JavaScriptProxy.getPlatform();
    }
}
