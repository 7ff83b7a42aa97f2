package com.velvabex.wechathelper;

import android.app.Activity;

import com.velvabex.gametools.login.LoginAdapter;
import com.velvabex.gametools.login.LoginResult;
import com.velvabex.gametools.storage.GTStorage;
import com.velvabex.gametools.uitls.Logger;
import com.velvabex.gametools.uitls.UIUtils;
import com.velvabex.gametools.user.GTUser;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.UUID;

import org.json.JSONException;

/**
 * Login adapter for app-based WeChat login. init makes this instance the one that WeChatHelper and
 * WeChatEntryActivity report to. login keeps the caller's callback and, with a stored refresh
 * token, tries a silent login: refresh, fetch the profile, report. Otherwise, or if the refresh
 * fails, it clears the stored credentials and starts WeChat authorization, whose result comes back
 * through WeChatEntryActivity. logout only clears the four stored keys.
 */
public class WeChatLoginAdapter extends LoginAdapter {

    /**
     * Set by login and read by WeChatHelper and WeChatEntryActivity; set to null once the silent
     * login has reported.
     */
    protected LoginAdapter.Callback callback;

    @Override
    public void init(Activity activity) {
        WeChatHelper.loginAdapter = this;
    }

    @Override
    public void login(Callback callback) {
        Logger.d("微信登录", "开始登录...");
        this.callback = callback;

        String refreshToken = GTStorage.getStorage("StorageKeyWeChatRefreshToken", "");
        // An empty token means there was no earlier login, or the credentials were cleared, so
        // full authorization is needed.
        if (refreshToken.isEmpty()) {
            requestAuthorization();
        } else {
            Logger.d("微信登录", "刷新token...");
            UIUtils.showLoading("");
            WeChatHelper.refreshToken((ok) -> {
                if (ok) {
                    Logger.d("微信登录", "获取信息...");
                    WeChatHelper.fetchUserInfo((infoOk, jsonObject) -> {
                        LoginResult result = new LoginResult();
                        try {
                            result.openid = jsonObject.getString("openid");
                            result.unionid = jsonObject.getString("unionid");
                            result.nickname = jsonObject.getString("nickname");
                            result.avatar = jsonObject.getString("headimgurl");
                            GTUser.NickName = result.nickname;
                            GTUser.Avatar = result.avatar;
                        } catch (JSONException e) {
                            e.printStackTrace(System.out);
                            Logger.d("微信登录", "获取用户信息失败：%s", jsonObject.toString());
                            result.msg = "获取用户信息失败";
                            // Reassigning the lambda parameter makes the finally block report
                            // failure.
                            infoOk = false;
                        } finally {
                            UIUtils.hideLoading();
                            this.callback.onResult(infoOk, result);
                            // Only the silent path clears the callback; the authorization path
                            // leaves it set for the entry activity and code2openid.
                            this.callback = null;
                        }
                    });
                } else {
                    UIUtils.hideLoading();
                    // A failed refresh falls back to a new authorization, after hiding the loading
                    // indicator.
                    requestAuthorization();
                }
            });
        }
    }

    @Override
    public void logout() {
        GTStorage.remove("StorageKeyWeChatOpenId");
        GTStorage.remove("StorageKeyWeChatUnionId");
        GTStorage.remove("StorageKeyWeChatAccessToken");
        GTStorage.remove("StorageKeyWeChatRefreshToken");
    }

    private void requestAuthorization() {
        Logger.d("微信登录", "发起授权...");
        // Clears stale credentials first, so if this authorization fails nothing is stored and the
        // next login goes straight to authorization again.
        GTStorage.remove("StorageKeyWeChatOpenId");
        GTStorage.remove("StorageKeyWeChatUnionId");
        GTStorage.remove("StorageKeyWeChatAccessToken");
        GTStorage.remove("StorageKeyWeChatRefreshToken");

        SendAuth.Req req = new SendAuth.Req();
        // The snsapi_userinfo scope is what allows the later profile fetch in fetchUserInfo.
        req.scope = "snsapi_userinfo";
        // A random 32-hex-character value stored for the match check in
        // WeChatEntryActivity.onResp.
        req.state = UUID.randomUUID().toString().replace("-", "");
        WeChatHelper.authState = req.state;
        WeChatHelper.api.sendReq(req);
    }
}
