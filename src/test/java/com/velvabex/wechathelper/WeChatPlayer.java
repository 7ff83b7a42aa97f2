/*
 * listen() replaces WeChatHelper.api with a dynamic proxy that records each sendReq request in
 * SENT and passes every call on to the api it replaced. It also swaps DiffDevOAuthFactory's static
 * v1Instance for a proxy that only records listeners. answer() hands a response to a
 * WXEntryActivity built by Robolectric. Both lists are static and only listen() empties them, so
 * tests read them by position in request order.
 */
package com.velvabex.wechathelper;

import com.velvabex.example.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Plays WeChat's part: sees what the SDK sends the WeChat app and its QR login service, and
 * answers through the game's WXEntryActivity or the QR login's listener.
 */
public final class WeChatPlayer {

    public static final List<BaseReq> SENT = new ArrayList<>();
    public static final List<OAuthListener> QR_LISTENERS = new ArrayList<>();

    private WeChatPlayer() {
    }

    /**
     * Call once the game has started: every request still reaches the WeChat SDK.
     */
    public static void listen() throws Exception {
        SENT.clear();
        QR_LISTENERS.clear();
        IWXAPI sdk = WeChatHelper.api;
        WeChatHelper.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        SENT.add((BaseReq) args[0]);
                    }
                    return method.invoke(sdk, args);
                });
        Field qrService = DiffDevOAuthFactory.class.getDeclaredField("v1Instance");
        qrService.setAccessible(true);
        qrService.set(null, Proxy.newProxyInstance(IDiffDevOAuth.class.getClassLoader(), new Class<?>[]{IDiffDevOAuth.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("auth")) {
                        // The listener is the sixth argument of auth. It is kept so the test can
                        // play the QR service's callbacks itself.
                        QR_LISTENERS.add((OAuthListener) args[5]);
                    }
                    // auth and any other boolean method report success, and every other method
                    // returns null, so no request reaches the real QR service.
                    return method.getReturnType() == boolean.class ? true : null;
                }));
    }

    public static void answer(BaseResp resp) {
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
    }
}
