/*
 * Runs the WeChat QR-code login flow: login asks the server for a signature, SignatureListener
 * starts SDK authorization, showQrcode displays the code in a dialog, and fetchOpenId trades the
 * scanned code for OpenId, UnionId and tokens before fetching the user's profile. The callback
 * field holds the caller's login callback and is cleared once fetchOpenId or the close button
 * reports a final result. qrDialog holds the open dialog and is cleared by QrDismissListener.
 * Tokens are kept in GTStorage under the keys logout removes.
 */
package com.velvabex.wechathelper;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvabex.gametools.GTCore;
import com.velvabex.gametools.R;
import com.velvabex.gametools.login.LoginAdapter;
import com.velvabex.gametools.login.LoginResult;
import com.velvabex.gametools.storage.GTStorage;
import com.velvabex.gametools.uitls.HTTPUtils;
import com.velvabex.gametools.uitls.Logger;
import com.velvabex.gametools.uitls.UIUtils;
import com.velvabex.gametools.uitls.Utils;
import com.velvabex.gametools.user.GTUser;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatQrLogin extends LoginAdapter {

    private Callback callback;
    /**
     * Set on the UI thread by showQrcode and reset to null by QrDismissListener; QrAuthCallback
     * checks it for null before use.
     */
    Dialog qrDialog;

    @Override
    public void init(Activity activity) {
    }

    @Override
    public void login(Callback loginCallback) {
        // Kept so fetchOpenId and the dialog's close button can report the final result; the same
        // object also goes to SignatureListener for early failures.
        callback = loginCallback;
        // The random nonce and millisecond timestamp go to the server and, through
        // SignatureListener, to the SDK's auth call.
        String nonceStr = UUID.randomUUID().toString();
        String timeStamp = System.currentTimeMillis() + "";

        JSONObject object = new JSONObject();
        try {
            object.put("noncestr", nonceStr);
            object.put("timestamp", timeStamp);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
        HTTPUtils.httpPostWithAppid("https://api.example/default/wx/getQRSignature",
                object, new SignatureListener(this, nonceStr, timeStamp, loginCallback));
    }

    @Override
    public void logout() {
        // Removes the four WeChat values that fetchOpenId stores.
        GTStorage.remove("StorageKeyWeChatOpenId");
        GTStorage.remove("StorageKeyWeChatUnionId");
        GTStorage.remove("StorageKeyWeChatAccessToken");
        GTStorage.remove("StorageKeyWeChatRefreshToken");
    }

    /**
     * 使用Code换取OpenId
     *
     * @param code 通过二维码获得的Code
     */
    final void fetchOpenId(String code) {
        // Loading stays up until one of the result paths below hides it.
        UIUtils.showLoading("");
        HTTPUtils.httpGetWithAppid(HTTPUtils.getUrl("/default/login/authorize?code=" + code),
                new HTTPUtils.HttpListener() {
                    @Override
                    public void onFail(JSONObject response) {
                        final LoginResult result = new LoginResult();
                        result.code = "-1";
                        result.msg = "请求失败";
                        callback.onResult(false, result);
                        callback = null;
                        UIUtils.hideLoading();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            Logger.d("微信扫码登录", "code2openid: %s", response.optString("openid"));
                            // All required keys are read before anything is stored, so a missing
                            // openid, unionid, access_token or refresh_token jumps to the catch
                            // below with nothing written; ticket is optional and saved only when
                            // present.
                            String openId = response.getString("openid");
                            String unionID = response.getString("unionid");
                            String accessToken = response.getString("access_token");
                            GTStorage.setStorage("StorageKeyWeChatRefreshToken",
                                    response.getString("refresh_token"));

                            if (response.has("ticket")) {
                                GTStorage.setStorage("VELVABEX_USER_TICKET",
                                        response.getString("ticket"));
                            }

                            GTStorage.setStorage("StorageKeyWeChatOpenId", openId);
                            GTStorage.setStorage("StorageKeyWeChatUnionId", unionID);
                            GTStorage.setStorage("StorageKeyWeChatAccessToken", accessToken);

                            //请求用户信息
                            WeChatHelper.fetchUserInfo(new Utils.JSONCallback() {
                                @Override
                                public void onResult(boolean success, JSONObject object) {
                                    // Login finishes only after the profile request returns,
                                    // reporting the flag fetchUserInfo passed in unless a profile
                                    // field is missing.
                                    final LoginResult result = new LoginResult();
                                    try {
                                        result.openid = object.getString("openid");
                                        result.unionid = object.getString("unionid");
                                        result.nickname = object.getString("nickname");
                                        result.avatar = object.getString("headimgurl");
                                        GTUser.NickName = result.nickname;
                                        GTUser.Avatar = result.avatar;
                                        // Read back from storage, so it is the ticket just saved
                                        // or, when none is stored, the default given here.
                                        result.ticket = GTStorage.getStorage(
                                                "VELVABEX_USER_TICKET", ""
                                        );
                                    } catch (JSONException e) {
                                        e.printStackTrace(System.out);
                                        Logger.d("微信扫码登录", "获取用户信息失败：%s", object.toString());
                                        result.msg = "获取用户信息失败";
                                        // Turns the finally block's report into a failure; fields
                                        // read before the missing key stay set on the result.
                                        success = false;
                                    } finally {
                                        // Runs on both outcomes so the caller hears back once on
                                        // this path; then the callback is dropped and loading
                                        // hidden.
                                        callback.onResult(success, result);
                                        callback = null;
                                        UIUtils.hideLoading();
                                    }
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace(System.out);
                            Logger.d("微信扫码登录", "Code2OpenId失败:%s", Utils.toJson(response));
                            LoginResult result = new LoginResult();
                            try {
                                // Uses the server's errcode when present, e.g. errcode 123 gives
                                // 获取OpenId失败(123); without it the message has no code.
                                String errMsg = response.getString("errcode");
                                result.msg = String.format(Locale.CHINA,
                                        "获取OpenId失败(%s)", errMsg);
                            } catch (JSONException ex) {
                                ex.printStackTrace(System.out);
                                result.msg = "获取OpenId失败";
                            }
                            callback.onResult(false, result);
                            callback = null;
                            UIUtils.hideLoading();
                        }
                    }
                });
    }

    /**
     * Builds the dialog on the main activity's UI thread from the PNG path written by
     * QrAuthCallback.
     */
    final void showQrcode(final String qrCodeFile) {
        Logger.d("微信扫码登录", "显示二维码");
        final Activity mainActivity = GTCore.getInstance().getMainActivityManager().getMainActivity();
        mainActivity.runOnUiThread(() -> {
            qrDialog = new Dialog(mainActivity, R.style.custom_dialog);
            qrDialog.setContentView(R.layout.wechat_qr_login_dialog);
            // Back presses and outside touches do not close it, so it ends only through the close
            // button or a dismiss from QrAuthCallback.
            qrDialog.setCancelable(false);
            qrDialog.setCanceledOnTouchOutside(false);
            qrDialog.show();
            // From here any dismissal, including those in QrAuthCallback, triggers
            // QrDismissListener.
            qrDialog.setOnDismissListener(new QrDismissListener(this));
            // Hidden until onQrcodeScanned reveals it.
            qrDialog.findViewById(R.id.qr_scanned_layout).setVisibility(View.INVISIBLE);
            // Decoded into memory first so the temp file can be deleted right after; decodeFile
            // returns null for unreadable data, leaving the image empty.
            Bitmap bitmap = BitmapFactory.decodeFile(qrCodeFile);
            new File(qrCodeFile).delete();
            ImageView ivCode = qrDialog.findViewById(R.id.qr_code_image);
            ivCode.setImageBitmap(bitmap);
            TextView closeBtn = qrDialog.findViewById(R.id.qr_close_button);
            closeBtn.setOnClickListener(v -> {
                Logger.d("微信扫码登录", "关闭二维码");
                // Dismissing first lets QrDismissListener stop the SDK session before the caller
                // gets cancel code -101.
                qrDialog.dismiss();
                LoginResult result = new LoginResult();
                result.msg = "取消登陆";
                result.code = "-101";
                callback.onResult(false, result);
                callback = null;
            });
        });
    }
}
