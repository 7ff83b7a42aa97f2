package com.velvabex.gametools.extra;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Base for one third-party SDK. Creating an adapter registers it with SDKManager, which calls
 * init when the game starts and asks every adapter through the hooks below.
 */
public abstract class SDKAdapter {

    /**
     * Registers from the constructor. An adapter created after SDKManager.init has run never gets
     * its init call.
     */
    public SDKAdapter() {
        SDKManager.registAdapter(this);
    }

    public abstract void init(Activity activity);

    /**
     * Extra fields for the launch options' query.
     */
    public JSONObject getExtraInfo() {
        return new JSONObject();
    }

    /**
     * A single adapter answering false turns the check off for all of them.
     */
    public boolean needCheckAntiAddiction() {
        return true;
    }

    public void onUserLogin() {
    }

    public void onUserLogout() {
    }

    /**
     * @return true when this SDK has handled the exit itself
     */
    public boolean exitApplication() {
        return false;
    }
}
