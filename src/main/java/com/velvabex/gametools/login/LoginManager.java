/*
 * Routes a login request to one of three paths: a saved ticket, a built-in method-picker dialog,
 * or a registered LoginAdapter. Credentials from these paths go to fastLogin, which exchanges them
 * with the server through GTUser.preregist. Adapters live in a static name-keyed map that init,
 * login and logout share, and the dialog reads it to decide which buttons to show. login checks
 * the saved ticket before anything else; logout and a failed server login remove it. The dialog's
 * phone flow first calls the SMS send endpoint, then the check endpoint, then logs in with the
 * ticket that the check returns.
 */
package com.velvabex.gametools.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velvabex.gametools.GTCore;
import com.velvabex.gametools.R;
import com.velvabex.gametools.analytics.AnalyticsEvents;
import com.velvabex.gametools.analytics.GTAnalytics;
import com.velvabex.gametools.extra.OperationCallback;
import com.velvabex.gametools.extra.SDKManager;
import com.velvabex.gametools.storage.GTStorage;
import com.velvabex.gametools.uitls.HTTPUtils;
import com.velvabex.gametools.uitls.Logger;
import com.velvabex.gametools.uitls.UIUtils;
import com.velvabex.gametools.uitls.Utils;
import com.velvabex.gametools.user.GTUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    /**
     * Maps a login method name to its adapter, and registAdapter overwrites an existing name.
     * login treats Default as a request for the dialog before any lookup, so an adapter stored
     * under Default is never reached through login.
     */
    private static final Map<String, LoginAdapter> ADAPTERS = new HashMap<>();

    private static final String TAG = "LoginManager";

    /**
     * Asks the server to verify an SMS code for a number. Success needs both a successful HTTP
     * response and a code field equal to 0. A missing or non-integer code counts as failure. The
     * callback receives the response object in every case, so callers can read ticket or msg from
     * it.
     */
    private static void checkPhoneCode(String phoneNumber, String code, OperationCallback callback) {
        Logger.d(TAG, "check phone:%s", phoneNumber);
        JSONObject args = new JSONObject();
        // If a put fails, the request is still sent with whatever keys were added.
        try {
            args.put("phoneNumber", phoneNumber);
            args.put("verifyCode", code);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
        HTTPUtils.httpPostWithAppid(HTTPUtils.getUrl("/default/dypns/CheckSmsVerifyCode"), args, new HTTPUtils.HttpListener() {
            @Override
            public void onFail(JSONObject failinfo) {
                Logger.d(TAG, "check phone code:%s", failinfo.toString());
                callback.onResult(false, failinfo);
            }

            @Override
            public void onSuccess(JSONObject push) {
                Logger.d(TAG, "check phone code:%s", push.toString());
                try {
                    callback.onResult(push.getInt("code") == 0, push);
                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                    callback.onResult(false, push);
                }
            }
        });
    }

    /**
     * Exchanges login args (ticket, openid and/or code) for a user session via GTUser.preregist
     * and completes loginResult for the caller. On success it copies the user fields GTUser now
     * holds into loginResult, keeps the raw response as loginData, and reports analytics. On
     * failure it records the server code and deletes the saved ticket. In both branches the
     * callback runs after this bookkeeping.
     */
    static void fastLogin(JSONObject args, LoginResult loginResult, LoginAdapter.Callback callback) {
        GTUser.preregist(args, (success, pushData)->{
            Logger.d(TAG, "preregist %s", success?"success":"fail");
            if (success) {
                // These values come from GTUser's static fields rather than from pushData, so they
                // reflect whatever preregist stored there.
                loginResult.openid = GTUser.OpenID;
                loginResult.nickname = GTUser.NickName;
                loginResult.avatar = GTUser.Avatar;
                loginResult.userId = GTUser.UserID;
                loginResult.loginData = Utils.toJson(pushData);
                SDKManager.onUserLogin();
                {
                    // Sent on every successful login: the current time, formatted down to
                    // milliseconds by the trailing .S, and the launch channel.
                    JSONObject props = new JSONObject();
                    try {
                        props.put("last_login", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date()));
                        props.put("channel", GTUser.LaunchChannel);
                    } catch (JSONException e) {
                        e.printStackTrace(System.out);
                    }
                    GTAnalytics.setUserProperties(props);
                }
                {
                    // Goes through setUserFirstProperties rather than setUserProperties. new
                    // Date() is called separately for each field, so first_login and register_time
                    // can differ by the milliseconds between the two calls.
                    JSONObject props = new JSONObject();
                    try {
                        props.put("first_login", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date()));
                        props.put("register_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date()));
                        props.put("register_channel", GTUser.LaunchChannel);
                    } catch (JSONException e) {
                        e.printStackTrace(System.out);
                    }
                    GTAnalytics.setUserFirstProperties(props);
                }
                {
                    JSONObject props = new JSONObject();
                    try {
                        props.put("client_channel", GTUser.LaunchChannel);
                    } catch (JSONException e) {
                        e.printStackTrace(System.out);
                    }
                    GTAnalytics.setDefaultProperties(props);
                }
                {
                    // Login is tracked with track and Register with trackFirst, both with empty
                    // properties.
                    GTAnalytics.track(AnalyticsEvents.Login, new JSONObject());
                }
                {
                    GTAnalytics.trackFirst(AnalyticsEvents.Register, new JSONObject());
                }
            } else {
                try {
                    // The server code is stored as a string; for example, code 5 becomes "5". If
                    // pushData has no integer code, the fallback is "-100".
                    loginResult.code = "" + pushData.getInt("code");
                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                    loginResult.code = "-100";
                }
                // msg gets a fixed failure text; the adapter's msg, if any, is overwritten.
                loginResult.msg = "登录注册服务器失败";
                // Removing the ticket makes the next login skip the ticket path instead of
                // retrying a rejected ticket. This also happens when the failed attempt did not
                // start from a ticket.
                GTStorage.remove("VELVABEX_USER_TICKET");
            }
            callback.onResult(success, loginResult);
        });
    }

    /**
     * Requests an SMS code for the number. Success follows the same rule as checkPhoneCode (HTTP
     * success and code 0). The response object is passed on, so the dialog can show its msg on
     * failure.
     */
    private static void fetchPhoneCode(String phoneNumber, OperationCallback callback) {
        JSONObject args = new JSONObject();
        try {
            args.put("phoneNumber", phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
        HTTPUtils.httpPostWithAppid(HTTPUtils.getUrl("/default/dypns/SendSmsVerifyCode"), args, new HTTPUtils.HttpListener() {
            @Override
            public void onFail(JSONObject failinfo) {
                Logger.d(TAG, "fetch phone code: %s", failinfo.toString());
                callback.onResult(false, failinfo);
            }

            @Override
            public void onSuccess(JSONObject push) {
                Logger.d(TAG, "fetch phone code: %s", push.toString());
                try {
                    callback.onResult(push.getInt("code") == 0, push);
                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                    callback.onResult(false, push);
                }
            }
        });
    }

    /**
     * Calls init on each adapter registered so far. Adapters registered after this call are not
     * initialized here, so registration has to come first.
     */
    public static void init(Activity activity) {
        for(LoginAdapter e : ADAPTERS.values()) {
            e.init(activity);
        }
    }

    /**
     * The order of checks matters. A non-empty saved ticket wins over any methodName, including
     * Default; then Default opens the picker dialog; then a registered adapter runs. A successful
     * adapter result carrying at least one of openid, ticket or logincode is forwarded to
     * fastLogin. Any failure, or a success with all three empty, goes to the callback unchanged.
     */
    @SuppressLint("SimpleDateFormat")
    public static void login(String methodName, LoginAdapter.Callback callback) {
        Logger.d(TAG, "login with method:%s", methodName);
        // A stored ticket logs in directly without any login method
        {
            String userTicket = GTStorage.getStorage("VELVABEX_USER_TICKET", "");
            if (!userTicket.isEmpty()) {
                JSONObject args = new JSONObject();
                try {
                    args.put("ticket", userTicket);
                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                }
                LoginResult result = new LoginResult();
                // Marks this result as coming from the saved ticket rather than from an adapter.
                result.method = "Ticket";
                fastLogin(args, result, callback);
                // While a ticket is stored, methodName is ignored; only logout or a failed
                // fastLogin clears the ticket.
                return;
            }
        }
        if (methodName.equals("Default")) {
            showMethodList(callback);
            return;
        }
        if (ADAPTERS.containsKey(methodName)) {
            ADAPTERS.get(methodName).login((success, loginResult)->{
                if (success && (!loginResult.openid.isEmpty() || !loginResult.ticket.isEmpty() || !loginResult.logincode.isEmpty())) {
                    JSONObject args = new JSONObject();
                    try {
                        // More than one credential can be sent, and logincode travels under the
                        // key code. For example, an adapter returning only logincode "abc"
                        // produces args {"code":"abc"}.
                        if (!loginResult.ticket.isEmpty()) {
                            args.put("ticket", loginResult.ticket);
                        }
                        if (!loginResult.openid.isEmpty()) {
                            args.put("openid", loginResult.openid);
                        }
                        if (!loginResult.logincode.isEmpty()) {
                            args.put("code", loginResult.logincode);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace(System.out);
                    }
                    // The adapter's own LoginResult object is reused, so fastLogin adds the server
                    // fields on top of whatever the adapter filled in.
                    fastLogin(args, loginResult, callback);
                    return;
                }
                callback.onResult(success, loginResult);
            });
        } else {
            // A double-brace anonymous subclass sets msg in an instance initializer; code, openid
            // and the other fields stay empty.
            callback.onResult(false, new LoginResult(){{msg = "不支持的登陆方式";}});
        }
    }

    /**
     * Clears the saved ticket first, so the next login cannot go straight to the ticket path. Then
     * each adapter logs out and SDKManager is notified.
     */
    public static void logout() {
        GTStorage.remove("VELVABEX_USER_TICKET");
        for(LoginAdapter e : ADAPTERS.values()) {
            e.logout();
        }
        SDKManager.onUserLogout();
    }

    /**
     * Returns the names of registered adapters in HashMap iteration order, which is not
     * registration order. The array is empty when none are registered.
     */
    public static String[] queryAvailableMethod() {
        return ADAPTERS.keySet().toArray(new String[0]);
    }

    /**
     * Replaces any adapter already stored under methodName; LoginAdapter.regist calls this.
     */
    public static void registAdapter(String methodName, LoginAdapter adapter) {
        ADAPTERS.put(methodName, adapter);
    }

    /**
     * Affects the dialog's buttons only the next time the dialog is built, because showMethodList
     * reads the map at build time.
     */
    public static void removeLoginMethod(String loginMethodName) {
        ADAPTERS.remove(loginMethodName);
    }

    /**
     * Builds and shows the login dialog on the main activity's UI thread and returns immediately.
     * The callback fires only when a login started from the dialog succeeds. The layout has a main
     * panel of method buttons and a phone-code panel, toggled by the bottom buttons. Which buttons
     * appear depends on whether WeChat and PhoneNumber adapters are registered when the dialog is
     * built.
     */
    private static void showMethodList(LoginAdapter.Callback callback) {
        final Activity mainActivity = GTCore.getInstance().getMainActivityManager().getMainActivity();
        mainActivity.runOnUiThread(()->{
            final Dialog dialog = new Dialog(mainActivity, R.style.custom_dialog);
            dialog.setContentView(R.layout.dialog_login_method_list);
            // Neither the back key nor an outside touch closes the dialog; the only dismiss call
            // is in onLoginFinish, after a success.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            final CheckBox checkbox = dialog.findViewById(R.id.login_checkbox);
            // Restores a stored agreement state. When the stored value is false or absent, the
            // checkbox keeps the layout's default.
            boolean checked = GTStorage.getStorage("LOGIN_PRIVACY_CHECKBOX", false);
            if (checked) {
                checkbox.setChecked(checked);
            }
            final TextView bottomText = dialog.findViewById(R.id.login_bottom_text);
            final SpannableString spannableString = new SpannableString("我已阅读并同意《用户协议》、《隐私政策》");
            {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        Utils.openBrowser(mainActivity, "https://legal.example/EXTRAFILE/yhxy.html");
                    }
                };
                // Offsets count UTF-16 chars of the 20-char agreement text: 7 to 13 covers the
                // first bracketed title including its brackets (chars 7-12). Editing the text
                // means moving these offsets too.
                spannableString.setSpan(clickableSpan, 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new BackgroundColorSpan(Color.WHITE), 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFF1CC5F")), 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        Utils.openBrowser(mainActivity, "https://legal.example/EXTRAFILE/privacy.html");
                    }
                };
                // 14 to 20 covers the second bracketed title, chars 14-19, which runs to the end
                // of the string.
                spannableString.setSpan(clickableSpan, 14, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new BackgroundColorSpan(Color.WHITE), 14, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFF1CC5F")), 14, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            {
                spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
                        0, spannableString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            bottomText.setText(spannableString);
            // The ClickableSpans only receive taps when LinkMovementMethod is set.
            bottomText.setMovementMethod(LinkMovementMethod.getInstance());

            // Layout choice by registered adapters. WeChat registered: main panel with the large
            // WeChat button, plus the bottom phone-number button if PhoneNumber is also
            // registered. PhoneNumber only: main panel with the large phone-number button.
            // Neither: the phone-code panel is shown directly.
            if (ADAPTERS.containsKey("WeChat") || ADAPTERS.containsKey("PhoneNumber")) {
                dialog.findViewById(R.id.main_method).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.phone_code).setVisibility(View.GONE);
                if (ADAPTERS.containsKey("WeChat")) {
                    dialog.findViewById(R.id.btn_bottom_wechat).setVisibility(View.GONE);
                    dialog.findViewById(R.id.btn_wechat).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.btn_phone_number).setVisibility(View.GONE);
                    dialog.findViewById(R.id.btn_bottom_phone_number).setVisibility(ADAPTERS.containsKey("PhoneNumber") ? View.VISIBLE : View.GONE);
                } else {
                    if (ADAPTERS.containsKey("PhoneNumber")) {
                        dialog.findViewById(R.id.btn_bottom_phone_number).setVisibility(View.GONE);
                        dialog.findViewById(R.id.btn_wechat).setVisibility(View.GONE);
                        dialog.findViewById(R.id.btn_phone_number).setVisibility(View.VISIBLE);
                    }
                }
            } else {
                dialog.findViewById(R.id.btn_bottom_phone_number).setVisibility(View.GONE);
                // With neither adapter the main panel has no method to offer, so the way back is
                // hidden. INVISIBLE, unlike GONE, keeps the button's space in the layout.
                dialog.findViewById(R.id.btn_back_main_methods).setVisibility(View.INVISIBLE);

                dialog.findViewById(R.id.btn_bottom_phone_code).setVisibility(View.GONE);

                dialog.findViewById(R.id.main_method).setVisibility(View.GONE);
                dialog.findViewById(R.id.phone_code).setVisibility(View.VISIBLE);
            }
            // Runs after either branch, so the QR-code button depends on whether a WeChat adapter
            // is registered, not on a WeChatQRCode entry.
            if (!ADAPTERS.containsKey("WeChat")) {
                dialog.findViewById(R.id.btn_bottom_wechat).setVisibility(View.GONE);
                dialog.findViewById(R.id.btn_wechat).setVisibility(View.GONE);
                dialog.findViewById(R.id.btn_bottom_scan_qrcode).setVisibility(View.GONE);
            }
            dialog.show();
            // Holds the resend countdown, which the get-code handler creates later. onLoginFinish
            // is built before any timer exists, so it reads this reference to cancel the most
            // recently started timer.
            final AtomicReference<CountDownTimer> timerRef = new AtomicReference<>();
            // Shared completion for every login started from the dialog. Failures are dropped, so
            // the dialog stays open for another try and the caller's callback is not called. On
            // success, dismiss is posted through runOnUiThread, whichever thread calls back; then
            // the countdown stops and the result is forwarded.
            LoginAdapter.Callback onLoginFinish = (success, loginResult)->{
                Logger.d(TAG, "login finish.");
                if (success) {
                    mainActivity.runOnUiThread(dialog::dismiss);
                    if (timerRef.get() != null) {
                        timerRef.get().cancel();
                    }
                    callback.onResult(success, loginResult);
                }
            };
            {
                // Switches from the main panel to the phone-code panel and shows bottom shortcuts
                // for PhoneNumber and WeChat where those adapters are registered.
                dialog.findViewById(R.id.btn_bottom_phone_code).setOnClickListener(v->{
                    dialog.findViewById(R.id.btn_bottom_phone_code).setVisibility(View.GONE);

                    dialog.findViewById(R.id.btn_bottom_phone_number).setVisibility(ADAPTERS.containsKey("PhoneNumber")?View.VISIBLE:View.GONE);
                    if (ADAPTERS.containsKey("WeChat")) {
                        dialog.findViewById(R.id.btn_bottom_wechat).setVisibility(View.VISIBLE);
                    }
                    dialog.findViewById(R.id.phone_code).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.main_method).setVisibility(View.GONE);
                });
            }
            {
                // Returns to the main panel. The bottom phone-number button is hidden when
                // PhoneNumber is the only main method, because the main panel already shows it as
                // the large button.
                dialog.findViewById(R.id.btn_back_main_methods).setOnClickListener(v->{
                    dialog.findViewById(R.id.btn_bottom_phone_code).setVisibility(View.VISIBLE);
                    if (!ADAPTERS.containsKey("WeChat") && ADAPTERS.containsKey("PhoneNumber")) {
                        dialog.findViewById(R.id.btn_bottom_phone_number).setVisibility(View.GONE);
                    }
                    dialog.findViewById(R.id.btn_bottom_wechat).setVisibility(View.GONE);

                    dialog.findViewById(R.id.phone_code).setVisibility(View.GONE);
                    dialog.findViewById(R.id.main_method).setVisibility(View.VISIBLE);
                });
            }
            final TextView getCodeButton = dialog.findViewById(R.id.btn_get_code);
            final EditText phoneNumberInput = dialog.findViewById(R.id.phone_number_input);
            final EditText phoneCodeInput = dialog.findViewById(R.id.phone_code_inpput);

            {
                // First checks the number and a 4-digit code locally: "1234" passes, while "12345"
                // or "12a4" is rejected. Then it verifies the code with the server and logs in
                // with the ticket from the response. method stays empty in this result. If the
                // response has no ticket, the exception is caught and fastLogin runs with empty
                // args.
                dialog.findViewById(R.id.btn_enter_game).setOnClickListener(v->{
                    final String phoneNumber = phoneNumberInput.getText().toString();
                    final String phoneCode = phoneCodeInput.getText().toString();
                    if (!Utils.isValidPhoneNumber(phoneNumber)) {
                        UIUtils.showToast("手机号格式错误");
                        return;
                    }
                    if (!phoneCode.matches("^\\d{4}$")) {
                        UIUtils.showToast("验证码格式错误");
                        return;
                    }
                    // Every callback branch below hides the loading overlay before doing anything
                    // else.
                    UIUtils.showLoading("loading");
                    checkPhoneCode(phoneNumber, phoneCode, new OperationCallback() {
                        @Override
                        public void onResult(boolean success, JSONObject data) {
                            UIUtils.hideLoading();
                            if (success) {
                                JSONObject args = new JSONObject();
                                final LoginResult result = new LoginResult();
                                try {
                                    result.ticket = data.getString("ticket");
                                    args.put("ticket", result.ticket);
                                } catch (JSONException e) {
                                    e.printStackTrace(System.out);
                                }
                                fastLogin(args, result, onLoginFinish);
                            } else {
                                UIUtils.showToast("验证码校验失败");
                            }
                        }
                    });
                });
            }
            {
                // Sending a code needs the agreement checkbox and a valid number. On success, the
                // button is disabled for a 60-second resend countdown.
                getCodeButton.setClickable(true);
                getCodeButton.setOnClickListener(v->{
                    if (checkbox.isChecked()) {
                        Logger.d(TAG, "fetch phone code ...");
                        String phoneNumberString = phoneNumberInput.getText().toString();
                        if (!Utils.isValidPhoneNumber(phoneNumberString)) {
                            UIUtils.showToast("手机号格式错误");
                            return;
                        }
                        UIUtils.showLoading("loading");
                        fetchPhoneCode(phoneNumberString, (succeeded, data)->{
                            UIUtils.hideLoading();
                            if (succeeded) {
                                getCodeButton.setClickable(false);
                                // Runs 60000 ms with 1000 ms ticks, and the label shows whole
                                // seconds left; for example, millisUntilFinished 59980 shows 59.
                                // Each successful send stores its new timer in timerRef, replacing
                                // the earlier one.
                                timerRef.set(new CountDownTimer(60 * 1000, 1000) {

                                    @Override
                                    public void onFinish() {
                                        // Re-enables resending and restores the default label.
                                        getCodeButton.setClickable(true);
                                        getCodeButton.setText("获取验证码");
                                    }

                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        int remainingSeconds = (int) (millisUntilFinished / 1000);
                                        getCodeButton.setText("重新发送(" + remainingSeconds + "s)");
                                    }
                                }.start());
                            } else {
                                // Resets the label. The toast includes the server's msg when
                                // present; otherwise it falls back to a generic failure toast.
                                getCodeButton.setText("获取验证码");
                                try {
                                    UIUtils.showToast(String.format("获取验证码失败(%s)", data.getString("msg")));
                                } catch (JSONException e) {
                                    e.printStackTrace(System.out);
                                    UIUtils.showToast("获取验证码失败");
                                }
                            }
                        });
                    } else {
                        UIUtils.showToast("请同意服务条款");
                    }
                });
            }
            {
                // Both phone-number buttons start the PhoneNumber adapter through login, which
                // checks for a saved ticket first; these handlers do not read the agreement
                // checkbox.
                dialog.findViewById(R.id.btn_phone_number).setOnClickListener(v->{
                    login("PhoneNumber", onLoginFinish);
                });
            }
            {
                dialog.findViewById(R.id.btn_bottom_phone_number).setOnClickListener(v->{
                    login("PhoneNumber", onLoginFinish);
                });
            }
            {
                // WeChat login starts only when the agreement checkbox is ticked; otherwise a
                // toast asks the user to agree.
                dialog.findViewById(R.id.btn_wechat).setOnClickListener(v->{
                    if (checkbox.isChecked()) {
                        login("WeChat", onLoginFinish);
                    } else {
                        UIUtils.showToast("请同意服务条款");
                    }
                });
            }
            {
                dialog.findViewById(R.id.btn_bottom_wechat).setOnClickListener(v->{
                    if (checkbox.isChecked()) {
                        login("WeChat", onLoginFinish);
                    } else {
                        UIUtils.showToast("请同意服务条款");
                    }
                });
            }
            {
                // QR-code login uses the adapter named WeChatQRCode. If none is registered, login
                // reports failure, and onLoginFinish ignores that failure.
                dialog.findViewById(R.id.btn_bottom_scan_qrcode).setOnClickListener(v->{
                    if (checkbox.isChecked()) {
                        login("WeChatQRCode", onLoginFinish);
                    } else {
                        UIUtils.showToast("请同意服务条款");
                    }
                });
            }
        });
    }

}
