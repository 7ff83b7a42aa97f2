/*
 * Runs whenever the QR dialog closes, whatever closed it: it clears the login's dialog reference,
 * then detaches all SDK listeners and stops the pending QR authorization.
 */
package com.velvabex.wechathelper;

import android.content.DialogInterface;

import com.velvabex.gametools.uitls.Logger;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;

class QrDismissListener implements DialogInterface.OnDismissListener {

    final WeChatQrLogin qrLogin;

    QrDismissListener(WeChatQrLogin qrLogin) {
        this.qrLogin = qrLogin;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.d("微信扫码登录", "关闭二维码");
        qrLogin.qrDialog = null;
        DiffDevOAuthFactory.getDiffDevOAuth().removeAllListeners();
        DiffDevOAuthFactory.getDiffDevOAuth().stopAuth();
    }
}
