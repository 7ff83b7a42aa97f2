/*
 * Keeps a static list of SDK adapters, each added by SDKAdapter's constructor, and relays SDK-wide
 * events to them in that order. Void events reach every adapter. The two boolean queries stop at
 * the first adapter that decides them: anti-addiction checking is needed only if no adapter
 * declines it, and exit counts as handled once any adapter claims it. getExtraInfo merges every
 * adapter's fields into one fresh object.
 */
package com.velvabex.gametools.extra;

import android.app.Activity;

import com.velvabex.gametools.uitls.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fans the SDK-wide events out to every registered SDKAdapter, in registration order.
 */
public final class SDKManager {

    private static final String TAG = "SDKManager";

    /**
     * Never cleared, so an adapter constructed twice sits in the list twice and gets each event
     * twice.
     */
    private static final List<SDKAdapter> ADAPTERS = new ArrayList<>();

    private SDKManager() {
    }

    /**
     * SDKAdapter's constructor calls this, so adapters join the list as they are created.
     */
    static void registAdapter(SDKAdapter adapter) {
        Logger.d(TAG, "regist sdk adapter: %s", adapter.getClass().getName());
        ADAPTERS.add(adapter);
    }

    public static void init(Activity activity) {
        for (SDKAdapter adapter : ADAPTERS) {
            adapter.init(activity);
        }
    }

    /**
     * A new object holding every adapter's extra info; a later adapter wins on a shared key.
     */
    public static JSONObject getExtraInfo() {
        JSONObject info = new JSONObject();
        // Later adapters overwrite earlier values for a shared key: A giving {x:1} and B giving
        // {x:2} yield {x:2}.
        for (SDKAdapter adapter : ADAPTERS) {
            JSONObject extra = adapter.getExtraInfo();
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    info.put(key, extra.get(key));
                } catch (JSONException e) {
                    // put fails only on values JSONObject rejects, such as NaN; that key is
                    // skipped and the merge goes on.
                    e.printStackTrace(System.out);
                }
            }
        }
        return info;
    }

    /**
     * With no adapters registered this returns true.
     */
    public static boolean needCheckAntiAddiction() {
        for (SDKAdapter adapter : ADAPTERS) {
            if (!adapter.needCheckAntiAddiction()) {
                return false;
            }
        }
        return true;
    }

    public static void onUserLogin() {
        for (SDKAdapter adapter : ADAPTERS) {
            adapter.onUserLogin();
        }
    }

    public static void onUserLogout() {
        for (SDKAdapter adapter : ADAPTERS) {
            adapter.onUserLogout();
        }
    }

    /**
     * @return true when an adapter has handled the exit
     */
    public static boolean exitApplication() {
        // Adapters after the first one that returns true are not asked.
        for (SDKAdapter adapter : ADAPTERS) {
            if (adapter.exitApplication()) {
                return true;
            }
        }
        return false;
    }
}
