/*
 * Handles the server's reply to the signature request made by login and, on success, starts the
 * SDK's QR authorization with that signature. The nonce and timestamp kept here are the same ones
 * login sent to the server, so the SDK call receives exactly the values that went out with the
 * request. Its callback and qrLogin fields are what QrAuthCallback reaches through to report
 * results and drive the dialog.
 */
package com.velvabex.wechathelper;

import com.velvabex.gametools.login.LoginAdapter;
import com.velvabex.gametools.login.LoginResult;
import com.velvabex.gametools.uitls.HTTPUtils;
import com.velvabex.gametools.uitls.Logger;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;

import org.json.JSONException;
import org.json.JSONObject;

class SignatureListener implements HTTPUtils.HttpListener {
    final String nonce;
    final String timestamp;
    final LoginAdapter.Callback callback;
    final WeChatQrLogin qrLogin;

    SignatureListener(WeChatQrLogin qrLogin, String nonce, String timestamp, LoginAdapter.Callback callback) {
        this.qrLogin = qrLogin;
        this.nonce = nonce;
        this.timestamp = timestamp;
        this.callback = callback;
    }

    @Override
    public void onFail(JSONObject response) {
        // Failures report false, with code -1 for a failed request and -2 when the reply has no
        // signature.
        LoginResult result = new LoginResult();
        result.msg = "请求失败";
        result.code = "-1";
        callback.onResult(false, result);
    }

    @Override
    public void onSuccess(JSONObject response) {
        Logger.d("微信扫码登录", "sign: %s", response.toString());
        try {

            String signature = response.getString("signature");
            Logger.d("微信扫码登录", "start auth ...");
            // Clears listeners left by any earlier attempt so only the new QrAuthCallback receives
            // this session's events.
            DiffDevOAuthFactory.getDiffDevOAuth().removeAllListeners();
            DiffDevOAuthFactory.getDiffDevOAuth().auth(
                    WeChatHelper.appId,
                    "snsapi_userinfo",
                    nonce,
                    timestamp,
                    signature,
                    new QrAuthCallback(this)
            );
        } catch (JSONException e) {
            e.printStackTrace(System.out);
            LoginResult result = new LoginResult();
            result.msg = "签名失败";
            result.code = "-2";
            callback.onResult(false, result);
        }
    }
}
