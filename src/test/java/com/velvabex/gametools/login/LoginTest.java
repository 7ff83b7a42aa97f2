/*
 * Drives LoginManager through the login chooser, SMS code, real-name verification, channel login
 * adapters, stored tickets and logout, against the GameHost server. login() calls
 * LoginManager.login and pumps the main looper until the callback has set a result, while type and
 * click act on the views of a dialog. The first test registers a new user by phone number and SMS
 * code. The second registers a channel adapter, checks the last_login analytics property, reuses
 * the ticket and answers JS and Unity callers. It also shows that a forged ticket and a result
 * without credentials both fail.
 */
package com.velvabex.gametools.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.bugly.crashreport.CrashReport;
import com.velvabex.example.ExampleApplication;
import com.velvabex.example.MainActivity;
import com.velvabex.gametools.GameHost;
import com.velvabex.gametools.JavaScriptProxy;
import com.velvabex.gametools.R;
import com.velvabex.gametools.unity.UnityProxy;
import com.velvabex.gametools.user.GTUser;
import com.velvabex.stubs.GameServerStub;

import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class LoginTest {

    /**
     * Holds what a login callback passed; result stays null until the callback runs, which is the
     * condition login() waits for.
     */
    static final class Answer {
        boolean success;
        LoginResult result;
    }

    /**
     * A callback that answers with a null result would make this wait time out.
     */
    static Answer login(String method) throws InterruptedException {
        Answer answer = new Answer();
        LoginManager.login(method, (success, result) -> {
            answer.success = success;
            answer.result = result;
        });
        GameHost.idleUntil(() -> answer.result != null);
        return answer;
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void chooserWithSmsCodeRegistersTheUser() throws Exception {
        GameServerStub server = GameHost.startGame();
        Answer answer = new Answer();
        // Called directly rather than through login(), since Default without a ticket opens the
        // chooser and gives no result until the user finishes.
        LoginManager.login("Default", (success, result) -> {
            answer.success = success;
            answer.result = result;
        });
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.btn_wechat).getVisibility());
        // The phone-code button switches the chooser to its phone_code panel.
        click(chooser, R.id.btn_bottom_phone_code);
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.phone_code).getVisibility());

        // Ten digits fail the phone-number check before any request is made.
        type(chooser, R.id.phone_number_input, "1380013800");
        click(chooser, R.id.btn_enter_game);
        assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast());
        String phone = "13800138000";
        type(chooser, R.id.phone_number_input, phone);
        // A valid number with a three-digit code then fails the code check.
        type(chooser, R.id.phone_code_inpput, "123");
        click(chooser, R.id.btn_enter_game);
        assertEquals("验证码格式错误", ShadowToast.getTextOfLatestToast());
        // Requesting a code without the terms box ticked is refused locally, so the server has no
        // code recorded for the number.
        click(chooser, R.id.btn_get_code);
        assertEquals("请同意服务条款", ShadowToast.getTextOfLatestToast());
        assertNull(server.smsCode(phone));

        ((CheckBox) chooser.findViewById(R.id.login_checkbox)).setChecked(true);
        TextView getCode = chooser.findViewById(R.id.btn_get_code);
        click(chooser, R.id.btn_get_code);
        // After a successful request the button shows a resend countdown and stops being
        // clickable.
        GameHost.idleUntil(() -> getCode.getText().toString().startsWith("重新发送("));
        assertFalse(getCode.isClickable());
        String code = server.smsCode(phone);
        // Picks a code certain to differ from the one the server issued, so the check fails.
        type(chooser, R.id.phone_code_inpput, code.equals("0000") ? "1111" : "0000");
        click(chooser, R.id.btn_enter_game);
        GameHost.idleUntil(() -> "验证码校验失败".equals(ShadowToast.getTextOfLatestToast()));

        type(chooser, R.id.phone_code_inpput, code);
        click(chooser, R.id.btn_enter_game);
        // The right code logs in a new user, which brings up the real-name dialog.
        GameHost.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_summit) != null);
        Dialog realName = ShadowDialog.getLatestDialog();
        type(realName, R.id.name_input, "张三");
        type(realName, R.id.idcard_input, "110101199001011234");
        click(realName, R.id.btn_summit);
        GameHost.idleUntil(() -> answer.result != null);
        assertTrue(answer.success);
        assertFalse(chooser.isShowing());
        assertFalse(answer.result.userId.isEmpty());
        assertEquals(answer.result.userId, GTUser.UserID);
        // After login the same user id is set for crash reports, a ticket is stored, and analytics
        // receive a login event with empty properties.
        assertEquals(GTUser.UserID, CrashReport.getUserId());
        assertTrue(JavaScriptProxy.hasTicket());
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.analytics.received.contains("track login {}"));
    }

    @Test
    public void methodsTicketsAndTheirAnswers() throws Exception {
        GameHost.startGame();
        JavaScriptProxy.setStorage("INTERNAL_DISTRIBUTION_CHANNEL", "ZhangWan");
        // Registered under the name Channel, this adapter answers with a login code, which the SDK
        // turns into a user with a ticket.
        new LoginAdapter() {
            @Override
            public void init(Activity activity) {
            }

            @Override
            public void login(Callback callback) {
                LoginResult result = new LoginResult();
                result.logincode = "channel-code-1";
                callback.onResult(true, result);
            }
        }.regist("Channel");

        // An unregistered method fails at once with the unsupported-login-method message.
        Answer unknown = login("Nope");
        assertFalse(unknown.success);
        assertEquals("不支持的登陆方式", unknown.result.msg);

        // An afternoon login: the local clock reads 18 o'clock.
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // Picks a whole-hour zone in which local time reads 18: the offset is 18 minus the UTC
        // hour, folded into -12..11; for UTC hour 10, floorMod(20, 24) - 12 gives +8, and 10 + 8
        // is 18.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(18 - utcHour + 12, 24) - 12)));
        Answer byCode = login("Channel");
        assertTrue(byCode.success);
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        // The text after the first brace of the first last_login line is JSON; its time is parsed
        // in the default zone and must fall within a minute of now, so it must have been written
        // in that same zone.
        String props = app.analytics.received.stream().filter(line -> line.contains("last_login")).findFirst().get();
        Date lastLogin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S")
                .parse(new JSONObject(props.substring(props.indexOf('{'))).getString("last_login"));
        assertTrue(Math.abs(lastLogin.getTime() - System.currentTimeMillis()) < 60_000);
        assertFalse(byCode.result.userId.isEmpty());
        assertTrue(JavaScriptProxy.hasTicket());

        // With a stored ticket, Default logs in by ticket without opening a dialog and returns the
        // same user.
        Answer byTicket = login("Default");
        assertTrue(byTicket.success);
        assertEquals("Ticket", byTicket.result.method);
        assertEquals(byCode.result.userId, byTicket.result.userId);
        assertNull(ShadowDialog.getLatestDialog());

        MainActivity.JS_RECEIVED.clear();
        // A JS login answers the third received script through invokeCallback on
        // NativeLoginCallback, whose JSON holds success, code "0" and an empty loginData.
        JavaScriptProxy.loginWithMethod("Channel");
        GameHost.idleUntil(() -> MainActivity.JS_RECEIVED.size() == 3);
        String js = MainActivity.JS_RECEIVED.get(2);
        assertTrue(js, js.startsWith("gt.native.invokeCallback('NativeLoginCallback',true,'{\"success\":true,"));
        assertTrue(js, js.contains("\"code\":\"0\"") && js.contains("\"loginData\":\"\""));

        List<Object> unity = new ArrayList<>();
        // Unity gets one JSON string holding success and the result object.
        UnityProxy.login("Channel", GameHost.unity(unity));
        GameHost.idleUntil(() -> !unity.isEmpty());
        JSONObject unityAnswer = new JSONObject((String) unity.get(0));
        assertTrue(unityAnswer.getBoolean("success"));
        assertEquals(byCode.result.userId, unityAnswer.getJSONObject("result").getString("userId"));
        JSONObject user = new JSONObject(JavaScriptProxy.syncUserData());
        assertEquals(byCode.result.userId, user.getString("userId"));
        assertFalse(user.getString("token").isEmpty());

        // Logout drops the ticket.
        JavaScriptProxy.logout();
        assertFalse(JavaScriptProxy.hasTicket());
        // A ticket the server does not know fails with the server-login-failure toast and is
        // removed again.
        JavaScriptProxy.setStorage("VELVABEX_USER_TICKET", "forged");
        Answer refused = login("Default");
        assertFalse(refused.success);
        assertEquals("登录注册服务器失败", ShadowToast.getTextOfLatestToast());
        assertFalse(JavaScriptProxy.hasTicket());

        // Success with an empty LoginResult carries no credential, so the Unity caller receives
        // success false, synchronously.
        new LoginAdapter() {
            @Override
            public void init(Activity activity) {
            }

            @Override
            public void login(Callback callback) {
                callback.onResult(true, new LoginResult());
            }
        }.regist("NoCredential");
        unity.clear();
        UnityProxy.login("NoCredential", GameHost.unity(unity));
        assertFalse(new JSONObject((String) unity.get(0)).getBoolean("success"));

        List<JSONObject> registered = new ArrayList<>();
        // A bare openid registers directly, and the numeric userId of the answer becomes
        // GTUser.UserID as a string.
        GTUser.loginToVelvabex("open-1", (success, data) -> registered.add(data));
        GameHost.idleUntil(() -> !registered.isEmpty());
        assertEquals(String.valueOf(registered.get(0).getLong("userId")), GTUser.UserID);
    }
}
