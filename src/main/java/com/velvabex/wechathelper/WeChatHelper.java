package com.velvabex.wechathelper;

import android.app.Activity;

import com.velvabex.gametools.config.GTConfig;
import com.velvabex.gametools.iap.IAPManager;
import com.velvabex.gametools.login.LoginResult;
import com.velvabex.gametools.storage.GTStorage;
import com.velvabex.gametools.uitls.HTTPUtils;
import com.velvabex.gametools.uitls.Logger;
import com.velvabex.gametools.uitls.UIUtils;
import com.velvabex.gametools.uitls.Utils;
import com.velvabex.gametools.user.GTUser;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static state shared by the WeChat classes: the app id, the SDK handle, the active login adapter
 * and the pending authorization state. initWeChat must run first, because it creates and registers
 * api and adds the pay adapter. In the login path, code2openid exchanges the authorization code
 * through the game server for openid, unionid and tokens and stores them. fetchUserInfo then reads
 * the profile with the stored access token, and the result goes to loginAdapter.callback.
 * refreshToken renews the stored tokens for the silent login in WeChatLoginAdapter, which also
 * clears the same storage keys on logout.
 */
public class WeChatHelper {
    protected static String appId;
    protected static IWXAPI api;
    protected static WeChatLoginAdapter loginAdapter;
    /**
     * Set by WeChatLoginAdapter.requestAuthorization and cleared by WeChatEntryActivity on each
     * successful auth response.
     */
    protected static String authState;

    protected interface RefreshCallback {
        void onResult(boolean success);
    }

    public static void openCustomerServiceChat(String corpId, String kfUrl) {
        // Compares the API level the installed WeChat supports with the SDK's threshold; older
        // clients get a toast instead of the request.
        int wxSdkVersion = api.getWXAppSupportAPI();
        if (wxSdkVersion >= Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = corpId;
            req.url = kfUrl;
            api.sendReq(req);
        } else {
            UIUtils.showToast("不支持此功能");
        }
    }

    protected static void initWeChat(Activity activity) {
        appId = GTConfig.GameParamsConfig.WeChatOpenAppId;
        // The third argument asks the SDK to check the app signature.
        api = WXAPIFactory.createWXAPI(activity, appId, true);
        api.registerApp(appId);
        Logger.d("WeChatHelper", "init with appid " + appId);
        // A new pay adapter is registered each time this method runs.
        IAPManager.registAdapter(new WeChatPayAdapter());
    }

    protected static void fetchUserInfo(Utils.JSONCallback callback) {
        // Reads the openid and access token that code2openid or refreshToken stored earlier.
        String openId = GTStorage.getStorage("StorageKeyWeChatOpenId", "");
        String uri = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", GTStorage.getStorage("StorageKeyWeChatAccessToken", ""), openId);
        HTTPUtils.httpGet(uri, new HTTPUtils.HttpListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // An HTTP success whose body lacks openid still counts as a failure.
                callback.onResult(jsonObject.has("openid"), jsonObject);
            }

            @Override
            public void onFail(JSONObject jsonObject) {
                callback.onResult(false, jsonObject);
            }
        });
    }

    public static void code2openid(String code) {
        Logger.d("WeChatHelper", "code 2 openid ...");
        // The code goes as a query parameter to the game server's authorize endpoint, through the
        // GET variant that adds the app id.
        HTTPUtils.httpGetWithAppid("https://game.server.example/default/login/authorize?code=" + code, new HTTPUtils.HttpListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // All four fields are read before anything is written, so a missing one jumps
                    // to the catch and leaves the stored credentials untouched; the ticket is
                    // optional.
                    String openid = jsonObject.getString("openid");
                    String unionid = jsonObject.getString("unionid");
                    String access_token = jsonObject.getString("access_token");
                    String refresh_token = jsonObject.getString("refresh_token");
                    if (jsonObject.has("ticket"))
                        GTStorage.setStorage("VELVABEX_USER_TICKET", jsonObject.getString("ticket"));
                    GTStorage.setStorage("StorageKeyWeChatOpenId", openid);
                    GTStorage.setStorage("StorageKeyWeChatUnionId", unionid);
                    GTStorage.setStorage("StorageKeyWeChatAccessToken", access_token);
                    GTStorage.setStorage("StorageKeyWeChatRefreshToken", refresh_token);
                    // A second request reads the profile with the access token stored just above.
                    fetchUserInfo(new Utils.JSONCallback() {
                        @Override
                        public void onResult(boolean ok, JSONObject jsonObject) {
                            LoginResult result = new LoginResult();
                            try {
                                result.openid = jsonObject.getString("openid");
                                result.unionid = jsonObject.getString("unionid");
                                result.nickname = jsonObject.getString("nickname");
                                result.avatar = jsonObject.getString("headimgurl");
                                GTUser.NickName = result.nickname;
                                GTUser.Avatar = result.avatar;
                                // Read back from storage, so it can be a ticket from an earlier
                                // login if this response carried none.
                                result.ticket = GTStorage.getStorage("VELVABEX_USER_TICKET", "");
                            } catch (JSONException e) {
                                e.printStackTrace(System.out);
                                Logger.d("WeChatHelper", "获取用户信息失败：%s", jsonObject.toString());
                                result.msg = "获取用户信息失败";
                                // Reassigned so that the finally block reports failure; finally
                                // reports exactly once per profile response, even when the result
                                // is partly filled.
                                ok = false;
                            } finally {
                                Logger.d("WeChatHelper", "登录结果:%s", Utils.toJson(result));
                                loginAdapter.callback.onResult(ok, result);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                    Logger.d("WeChatHelper", "Code2OpenId失败:%s", Utils.toJson(jsonObject));
                    LoginResult result = new LoginResult();
                    try {
                        // For example, an errcode of 123 gives the message "获取OpenId失败(123)"; if
                        // errcode is also missing, the plain message is used.
                        result.msg = String.format(Locale.CHINA, "获取OpenId失败(%s)", jsonObject.getString("errcode"));
                    } catch (JSONException ex) {
                        ex.printStackTrace(System.out);
                        result.msg = "获取OpenId失败";
                    }
                    loginAdapter.callback.onResult(false, result);
                }
            }

            @Override
            public void onFail(JSONObject jsonObject) {
                UIUtils.showToast("接口访问失败(Code2Openid)");
                // Only this failure path hides the loading indicator in this method.
                UIUtils.hideLoading();
                LoginResult result = new LoginResult();
                result.msg = "接口访问失败(Code2Openid)";
                loginAdapter.callback.onResult(false, result);
            }
        });
    }

    protected static void refreshToken(RefreshCallback callback) {
        String refresh_token = GTStorage.getStorage("StorageKeyWeChatRefreshToken", "");
        // Uses the appId that initWeChat stored.
        String uri = String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", appId, refresh_token);
        HTTPUtils.httpGet(uri, new HTTPUtils.HttpListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The unionid is not part of the refresh, so the stored unionid is kept.
                if (jsonObject.has("openid")) {
                    try {
                        String openid = jsonObject.getString("openid");
                        String access_token = jsonObject.getString("access_token");
                        String refresh_token = jsonObject.getString("refresh_token");
                        GTStorage.setStorage("StorageKeyWeChatOpenId", openid);
                        GTStorage.setStorage("StorageKeyWeChatAccessToken", access_token);
                        GTStorage.setStorage("StorageKeyWeChatRefreshToken", refresh_token);
                        // Reports true only after all three values are stored.
                        callback.onResult(true);
                    } catch (JSONException e) {
                        e.printStackTrace(System.out);
                        callback.onResult(false);
                    }
                } else {
                    callback.onResult(false);
                }
            }

            @Override
            public void onFail(JSONObject jsonObject) {
                callback.onResult(false);
            }
        });
    }
}
