/*
 * Runs LoginManager's "WeChat" and "WeChatQRCode" logins end to end against the game server stub,
 * with WeChatPlayer standing in for the WeChat app and its QR service. Each test starts the game
 * and then calls WeChatPlayer.listen(), so SENT and QR_LISTENERS start empty and recording.
 * login() starts a login, and its callback writes success and result into fields. Each step then
 * either asserts at once, because the answer was handled synchronously, or waits with
 * GameHost.idleUntil until result is set again.
 */
package com.velvabex.wechathelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.velvabex.example.ExampleApplication;
import com.velvabex.gametools.GameHost;
import com.velvabex.gametools.JavaScriptProxy;
import com.velvabex.gametools.R;
import com.velvabex.gametools.login.LoginManager;
import com.velvabex.gametools.login.LoginResult;
import com.velvabex.gametools.user.GTUser;
import com.velvabex.stubs.GameServerStub;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class WeChatLoginTest {

    /**
     * The login callback writes these two fields. login() does not reset success, so success only
     * means something once result has been set again.
     */
    private boolean success;
    private LoginResult result;

    private void login(String method) {
        // Cleared so that idleUntil(result != null) waits for this login's answer rather than
        // returning at once on the previous one.
        result = null;
        LoginManager.login(method, (success, result) -> {
            this.success = success;
            this.result = result;
        });
    }

    /**
     * Encodes an 8×8 bitmap as real PNG bytes, so the QR dialog gets an image that yields a
     * drawable, as asserted below.
     */
    private static byte[] qrImage() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void appLoginFromAuthorizationToUserInfo() throws Exception {
        GameServerStub server = GameHost.startGame();
        WeChatPlayer.listen();
        JavaScriptProxy.setStorage("INTERNAL_DISTRIBUTION_CHANNEL", "ZhangWan");

        login("WeChat");
        SendAuth.Resp stale = new SendAuth.Resp();
        // This state does not match the one the SDK sent, so the answer is refused at once with
        // 登录失败 (login failed).
        stale.state = "another-login";
        stale.code = "wx-code-0";
        WeChatPlayer.answer(stale);
        assertEquals("登录失败", result.msg);
        login("WeChat");
        SendAuth.Resp cancelled = new SendAuth.Resp();
        // A cancel answer carries no state or code. The callback fires at once with 取消登录 (login
        // cancelled).
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WeChatPlayer.answer(cancelled);
        assertEquals("取消登录", result.msg);

        login("WeChat");
        SendAuth.Resp granted = new SendAuth.Resp();
        // This is the third SendAuth request; indices 0 and 1 came from the two logins above.
        // Copying its state makes the answer match this login.
        granted.state = ((SendAuth.Req) WeChatPlayer.SENT.get(2)).state;
        granted.code = "wx-code-1";
        // With /offline added under the stub's address, the code exchange goes to
        // /offline/default/login/authorize. The stub does not serve that path and answers 404, so
        // the login fails. The property is restored before the next login.
        System.setProperty("gametools.server", server.url() + "/offline");
        WeChatPlayer.answer(granted);
        GameHost.idleUntil(() -> result != null);
        System.setProperty("gametools.server", server.url());
        assertFalse(success);

        login("WeChat");
        // The fourth request, at index 3, asks for the snsapi_userinfo scope.
        SendAuth.Req request = (SendAuth.Req) WeChatPlayer.SENT.get(3);
        assertEquals("snsapi_userinfo", request.scope);
        // The code wx-code-1 is reused. The stub maps a code it has already seen to the same
        // WeChat user, so only the state needs updating.
        granted.state = request.state;
        WeChatPlayer.answer(granted);
        GameHost.idleUntil(() -> result != null);
        assertTrue(success);
        // The stub names each new WeChat user 微信用户 followed by a running number.
        assertTrue(result.nickname.startsWith("微信用户"));
        // A successful login also fills the GTUser globals.
        assertEquals(result.nickname, GTUser.NickName);
        assertEquals(result.userId, GTUser.UserID);
        assertEquals(result.openid, GTUser.OpenID);

        // The server no longer takes the saved ticket; the saved WeChat refresh token signs in again.
        String openid = result.openid;
        JavaScriptProxy.setStorage("VELVABEX_USER_TICKET", "expired");
        // The first login after the ticket is spoiled is expected to fail, and the next one
        // succeeds for the same openid. SENT staying at 4 shows that neither login asked the
        // WeChat app for a new code.
        login("WeChat");
        GameHost.idleUntil(() -> result != null);
        assertFalse(success);
        login("WeChat");
        GameHost.idleUntil(() -> result != null);
        assertTrue(success);
        assertEquals(openid, result.openid);
        assertEquals(4, WeChatPlayer.SENT.size());
    }

    @Test
    public void qrLoginFromSignatureToUserInfoAndItsCloseButton() throws Exception {
        GameHost.startGame();
        WeChatPlayer.listen();
        JavaScriptProxy.setStorage("INTERNAL_DISTRIBUTION_CHANNEL", "ZhangWan");

        login("WeChatQRCode");
        // The QR login's auth call reaches the factory proxy later, so the test waits until its
        // listener has been recorded.
        GameHost.idleUntil(() -> WeChatPlayer.QR_LISTENERS.size() == 1);
        OAuthListener qrLogin = WeChatPlayer.QR_LISTENERS.get(0);
        // Passing a QR image through the listener, as the QR service would, brings up the login
        // dialog.
        qrLogin.onAuthGotQrcode("", qrImage());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) dialog.findViewById(R.id.qr_code_image)).getDrawable());
        // The scanned overlay stays invisible until onQrcodeScanned reports the scan.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.qr_scanned_layout).getVisibility());
        qrLogin.onQrcodeScanned();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.qr_scanned_layout).getVisibility());
        // A successful finish closes the dialog and continues the login on the server with the
        // code qr-code-1.
        qrLogin.onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, "qr-code-1");
        assertFalse(dialog.isShowing());
        GameHost.idleUntil(() -> result != null);
        assertTrue(success);
        assertFalse(result.openid.isEmpty());
        assertTrue(result.nickname.startsWith("微信用户"));
        // The stub's avatar URL ends with the user's openid.
        assertTrue(result.avatar.endsWith(result.openid));
        assertEquals(result.userId, GTUser.UserID);

        JavaScriptProxy.logout();
        login("WeChatQRCode");
        // listen() is not called again, so this login's listener is the second entry in
        // QR_LISTENERS.
        GameHost.idleUntil(() -> WeChatPlayer.QR_LISTENERS.size() == 2);
        WeChatPlayer.QR_LISTENERS.get(1).onAuthGotQrcode("", qrImage());
        // Closing the dialog ends the login at once with failure code -101.
        ShadowDialog.getLatestDialog().findViewById(R.id.qr_close_button).performClick();
        assertFalse(success);
        assertEquals("-101", result.code);
    }
}
