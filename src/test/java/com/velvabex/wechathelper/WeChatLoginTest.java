package com.velvabex.wechathelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.velvabex.example.ExampleApplication;
import com.velvabex.gametools.GameHost;
import com.velvabex.gametools.JavaScriptProxy;
import com.velvabex.gametools.R;
import com.velvabex.gametools.login.LoginManager;
import com.velvabex.gametools.login.LoginResult;
import com.velvabex.gametools.user.GTUser;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class WeChatLoginTest {

    private boolean success;
    private LoginResult result;

    private void login(String method) {
        result = null;
        LoginManager.login(method, (success, result) -> {
            this.success = success;
            this.result = result;
        });
    }

    private static byte[] qrImage() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void appLoginFromAuthorizationToUserInfo() throws Exception {
        GameHost.startGame();
        WeChatPlayer.listen();
        JavaScriptProxy.setStorage("INTERNAL_DISTRIBUTION_CHANNEL", "ZhangWan");

        login("WeChat");
        SendAuth.Resp stale = new SendAuth.Resp();
        stale.state = "another-login";
        stale.code = "wx-code-0";
        WeChatPlayer.answer(stale);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(result);

        login("WeChat");
        SendAuth.Req request = (SendAuth.Req) WeChatPlayer.SENT.get(1);
        assertEquals("snsapi_userinfo", request.scope);
        SendAuth.Resp granted = new SendAuth.Resp();
        granted.state = request.state;
        granted.code = "wx-code-1";
        WeChatPlayer.answer(granted);
        GameHost.idleUntil(() -> result != null);
        assertTrue(success);
        assertTrue(result.nickname.startsWith("微信用户"));
        assertEquals(result.nickname, GTUser.NickName);
        assertEquals(result.userId, GTUser.UserID);
        assertEquals(result.openid, GTUser.OpenID);
    }

    @Test
    public void qrLoginFromSignatureToUserInfoAndItsCloseButton() throws Exception {
        GameHost.startGame();
        WeChatPlayer.listen();
        JavaScriptProxy.setStorage("INTERNAL_DISTRIBUTION_CHANNEL", "ZhangWan");

        login("WeChatQRCode");
        GameHost.idleUntil(() -> WeChatPlayer.QR_LISTENERS.size() == 1);
        OAuthListener qrLogin = WeChatPlayer.QR_LISTENERS.get(0);
        qrLogin.onAuthGotQrcode("", qrImage());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) dialog.findViewById(R.id.qr_code_image)).getDrawable());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.qr_scanned_layout).getVisibility());
        qrLogin.onQrcodeScanned();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.qr_scanned_layout).getVisibility());
        qrLogin.onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, "qr-code-1");
        assertFalse(dialog.isShowing());
        GameHost.idleUntil(() -> result != null);
        assertTrue(success);
        assertFalse(result.openid.isEmpty());
        assertTrue(result.nickname.startsWith("微信用户"));
        assertTrue(result.avatar.endsWith(result.openid));
        assertEquals(result.userId, GTUser.UserID);

        JavaScriptProxy.logout();
        login("WeChatQRCode");
        GameHost.idleUntil(() -> WeChatPlayer.QR_LISTENERS.size() == 2);
        WeChatPlayer.QR_LISTENERS.get(1).onAuthGotQrcode("", qrImage());
        ShadowDialog.getLatestDialog().findViewById(R.id.qr_close_button).performClick();
        assertFalse(success);
        assertEquals("-101", result.code);
    }
}
