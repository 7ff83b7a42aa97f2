/*
 * Abstract Activity that receives WeChat SDK callbacks. Each creation or new intent is passed to
 * WeChatHelper.api, which calls onReq or onResp, and the activity then finishes. Login responses
 * either fail through the stored login adapter's callback or, when the state matches, hand the
 * code to WeChatHelper.code2openid. Pay responses report only success to IAPManager and show a
 * toast in every other case. If handling the intent throws in onCreate, for example while api is
 * not set, the activity finishes at once.
 */
package com.velvabex.wechathelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velvabex.gametools.iap.IAPManager;
import com.velvabex.gametools.iap.IAPMethod;
import com.velvabex.gametools.login.LoginResult;
import com.velvabex.gametools.uitls.Logger;
import com.velvabex.gametools.uitls.UIUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public abstract class WeChatEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        try {
            Intent intent = getIntent();
            WeChatHelper.api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it rather than the launching
        // one.
        setIntent(intent);
        // Unlike onCreate, this call is not wrapped in a try block.
        WeChatHelper.api.handleIntent(intent, this);
    }

    @Override
    // 微信发送的请求将回调到onReq方法
    public void onReq(BaseReq baseReq) {
        this.finish();
    }

    @Override
    // 发送到微信请求的响应结果
    public void onResp(BaseResp resp) {

        Logger.d("WeChatEntry", "on resp with type %d", resp.getType());

        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_OPEN_CUSTOMER_SERVICE_CHAT: {
                if (resp.errCode == BaseResp.ErrCode.ERR_UNSUPPORT) {
                    UIUtils.showToast("不支持此功能");
                }
                break;
            }
            case ConstantsAPI.COMMAND_SENDAUTH: {
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        UIUtils.showToast("拒绝登录", 1500);
                        UIUtils.hideLoading();
                        onLoginFail("拒绝登录", resp.errCode);
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        UIUtils.showToast("取消登录", 1500);
                        UIUtils.hideLoading();
                        onLoginFail("取消登录", resp.errCode);
                        break;
                    case BaseResp.ErrCode.ERR_OK:
                        SendAuth.Resp r = (SendAuth.Resp) resp;
                        // The state is read and cleared before the comparison, so each state value
                        // is accepted once; a second response, or one arriving when no request is
                        // pending (null), fails.
                        String expectedState = WeChatHelper.authState;
                        WeChatHelper.authState = null;
                        if (expectedState == null || !expectedState.equals(r.state)) {
                            Logger.d("WeChatEntry", "auth state mismatch");
                            UIUtils.hideLoading();
                            onLoginFail("登录失败", resp.errCode);
                            break;
                        }
                        Logger.d("WeChatEntry", "微信Code:%s", r.code);
                        // The loading indicator stays up here, and code2openid delivers the login
                        // result.
                        WeChatHelper.code2openid(r.code);
                        break;
                    default:
                        UIUtils.hideLoading();
                        onLoginFail("登录失败", resp.errCode);
                }
                break;
            }
            // Only ERR_OK reaches IAPManager; cancel, deny and other codes only show a toast, so
            // no failure result is reported from here.
            case ConstantsAPI.COMMAND_PAY_BY_WX: {
                Logger.d("WeChatEntry", "onPayFinish,errCode=" + resp.errCode);
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        IAPManager.onPayResult(IAPMethod.WeChat, true, "");
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        UIUtils.showToast("支付已取消", 1500);
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        UIUtils.showToast("支付已被拒绝", 1500);
                        break;
                    default:
                        UIUtils.showToast("支付失败", 1500);
                        break;
                }
            }
        }
        // Every response type, including ones not matched above, closes the activity.
        this.finish();
    }

    /**
     * Hands a refused, cancelled or failed app login back to the caller of the login adapter.
     */
    private static void onLoginFail(String msg, int errCode) {
        LoginResult result = new LoginResult();
        result.msg = msg;
        // The error code is sent as a decimal string, for example -2 becomes "-2".
        result.code = String.valueOf(errCode);
        // Needs WeChatLoginAdapter.init and login to have run, so that loginAdapter and its
        // callback are set.
        WeChatHelper.loginAdapter.callback.onResult(false, result);
    }
}
