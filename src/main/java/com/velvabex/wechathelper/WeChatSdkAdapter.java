/*
 * Initialises the WeChat side by passing the activity to WeChatHelper.initWeChat.
 */
package com.velvabex.wechathelper;

import android.app.Activity;

import com.velvabex.gametools.extra.SDKAdapter;

public class WeChatSdkAdapter extends SDKAdapter {
    @Override
    public void init(Activity activity) {
        WeChatHelper.initWeChat(activity);
    }
}
