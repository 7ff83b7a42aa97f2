package com.velvabex.example.wxapi;

import com.velvabex.wechathelper.WeChatEntryActivity;

/**
 * Where WeChat delivers its answers to this game.
 */
public class WXEntryActivity extends WeChatEntryActivity {
}
