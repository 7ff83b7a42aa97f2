/*
 * Receives the WeChat SDK's QR-login events for one authorization attempt and routes them to the
 * WeChatQrLogin and login callback held by its SignatureListener. When the SDK delivers the QR
 * image, the bytes go to a temp PNG whose path is handed to showQrcode. A scan reveals the
 * dialog's scanned overlay. The final event either trades the code for an OpenId or reports a
 * failure. Each finishing branch dismisses the dialog, which in turn fires QrDismissListener.
 */
package com.velvabex.wechathelper;

import android.view.View;

import com.velvabex.gametools.GTCore;
import com.velvabex.gametools.R;
import com.velvabex.gametools.login.LoginResult;
import com.velvabex.gametools.uitls.Logger;
import com.velvabex.gametools.uitls.UIUtils;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class QrAuthCallback implements OAuthListener {
    /**
     * Source of both the WeChatQrLogin instance and the caller's login callback.
     */
    final SignatureListener signatureListener;

    QrAuthCallback(SignatureListener signatureListener) {
        this.signatureListener = signatureListener;
    }

    @Override
    public void onAuthFinish(OAuthErrCode errCode, String authCode) {
        // Only the OK case carries the login on, and it sends no result here because fetchOpenId
        // reports its own result later; cancel and every other error report false with the SDK's
        // error code as a string.
        switch (errCode) {
            case WechatAuth_Err_OK:
                Logger.d("微信扫码登录", "微信Code:%s", authCode);
                signatureListener.qrLogin.fetchOpenId(authCode);
                if (signatureListener.qrLogin.qrDialog != null) {
                    signatureListener.qrLogin.qrDialog.dismiss();
                }
                break;
            case WechatAuth_Err_Cancel:
                if (signatureListener.qrLogin.qrDialog != null) {
                    signatureListener.qrLogin.qrDialog.dismiss();
                }
                UIUtils.showToast("取消登录", 1500);
                UIUtils.hideLoading();
                LoginResult result = new LoginResult();
                result.msg = "取消登陆";
                result.code = String.valueOf(errCode.getCode());
                signatureListener.callback.onResult(false, result);
                break;
            default:
                if (signatureListener.qrLogin.qrDialog != null) {
                    signatureListener.qrLogin.qrDialog.dismiss();
                }
                UIUtils.showToast("登陆失败", 1500);
                UIUtils.hideLoading();
                LoginResult result2 = new LoginResult();
                result2.msg = "登陆失败";
                result2.code = String.valueOf(errCode.getCode());
                signatureListener.callback.onResult(false, result2);
                break;
        }
    }

    @Override
    public void onAuthGotQrcode(String s, byte[] imageData) {
        Logger.d("微信扫码登录", "got qrcode data");
        try {
            // Written under the game activity's cache directory so showQrcode can decode it from a
            // path.
            File qrCodeFile = File.createTempFile(
                    "iap-details-tmp-", ".png", GTCore.getInstance().getGameActivity().getCacheDir()
            );
            try (FileOutputStream qrCodeOut = new FileOutputStream(qrCodeFile)) {
                qrCodeOut.write(imageData);
            }
            // showQrcode deletes it once decoded; this covers a dialog that never shows.
            qrCodeFile.deleteOnExit();
            signatureListener.qrLogin.showQrcode(qrCodeFile.getAbsolutePath());
        } catch (IOException e) {
            // No dialog is shown in this case; the caller gets failure code -100 instead.
            e.printStackTrace(System.out);
            LoginResult result = new LoginResult();
            result.msg = "二维码加载失败";
            result.code = "-100";
            signatureListener.callback.onResult(false, result);
        }
    }

    @Override
    public void onQrcodeScanned() {
        // Posted to the UI thread because view changes must run there; the null check skips the
        // overlay once the dialog has been dismissed.
        GTCore.getInstance().getGameActivity().runOnUiThread(() -> {
            if (signatureListener.qrLogin.qrDialog != null) {
                signatureListener.qrLogin.qrDialog.findViewById(R.id.qr_scanned_layout).setVisibility(View.VISIBLE);
            }
        });
    }
}
