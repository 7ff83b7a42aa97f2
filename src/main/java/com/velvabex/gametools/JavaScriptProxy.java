/*
 * Bridges a JavaScript game layer to native Android services: every public static method is an
 * entry point the script side can call, and results travel back as JavaScript source strings
 * handed to a runner the host installs with setJSCodeRunner. Outgoing code goes through runJSCode,
 * which holds it in a shared static buffer until gameIsReady drains it and switches to direct
 * delivery. getPlatform schedules gameIsReady 100 ms later, which also sets UseGA and so picks the
 * reply format used by the five-argument showModal. Other methods read device, clipboard, login
 * and storage state or pass through to the ad, payment, login and UI helpers.
 */
package com.velvabex.gametools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.widget.TextView;

import com.velvabex.gametools.ad.AdManager;
import com.velvabex.gametools.ad.RewardedVideoAd;
import com.velvabex.gametools.bugly.BuglyHelper;
import com.velvabex.gametools.extra.AntiAddiction;
import com.velvabex.gametools.extra.BoolCallback;
import com.velvabex.gametools.extra.SDKManager;
import com.velvabex.gametools.iap.IAPManager;
import com.velvabex.gametools.login.LoginManager;
import com.velvabex.gametools.storage.GTStorage;
import com.velvabex.gametools.uitls.Logger;
import com.velvabex.gametools.uitls.UIUtils;
import com.velvabex.gametools.uitls.Utils;
import com.velvabex.gametools.user.GTUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class JavaScriptProxy {

    private static final String TAG = "JavaScriptProxy";

    /**
     * Installed by setJSCodeRunner; while it is null, code flushed by gameIsReady or sent directly
     * by runJSCode is silently skipped.
     */
    private static JSCodeRunner JSCODE_RUNNER;
    /**
     * Non-null means buffering mode. It becomes null for good after gameIsReady drains it or once
     * it overflows in runJSCode.
     */
    private static List<String> JSCodes = new ArrayList<>();

    /**
     * Starts false and is set by gameIsReady; the five-argument showModal reads it to choose
     * between positional callback arguments and a JSON reply.
     */
    private static boolean UseGA = false;

    /**
     * Stays false until the GTCore startGame callback from startNativeInitialize reports success.
     */
    private static boolean NativeInitializeResult = false;

    /**
     * Throwing here blocks instantiation even through reflection, so the class acts only as a set
     * of static entry points.
     */
    private JavaScriptProxy() {
        throw new AssertionError("");
    }

    /**
     * Builds AppProxy.PROXY.callCallback("name",arg1,arg2,...). For example, "cb" with {"a", 3,
     * true} becomes AppProxy.PROXY.callCallback("cb","a",3,true). Elements must be non-null,
     * because any type other than String, Number or Boolean is written with toString, so a
     * JSONObject arrives as an object literal.
     */
    public static void callJSCallback(String callback, Object[] res) {
        StringBuilder sb = new StringBuilder();
        if (res != null) {
            for (Object ref : res) {
                // Each argument is preceded by a comma, since the callback name always occupies
                // the first position.
                sb.append(",");
                if (ref instanceof String) {
                    sb.append("\"");
                    sb.append(ref);
                    sb.append("\"");
                } else if (ref instanceof Number) {
                    sb.append(ref.toString());
                } else if (ref instanceof Boolean) {
                    sb.append(((boolean) ref) ? "true" : "false");
                } else {
                    sb.append(ref.toString());
                }
            }
        }
        String jsCode = "AppProxy.PROXY.callCallback(\"" + callback + "\"" + sb + ")";
        runJSCode(jsCode);
    }

    public static void callJSCallbackWithJson(String callback, JSONObject json) {
        // escape so the JSON text stays inside the single-quoted JS string literal
        String jsonText = json.toString().replace("\\", "\\\\").replace("'", "\\'");
        // For example, callback "cb" with {"a":1} yields
        // gt.native.invokeCallback('cb',true,'{"a":1}'). The success flag is always true here.
        String jsCode = String.format("gt.native.invokeCallback('%s',true,'%s')", callback, jsonText);
        runJSCode(jsCode);
    }

    public static void exitApplication() {
        Utils.exitApplication();
    }

    /**
     * The first call replays every buffered snippet in order and then sets the buffer to null, so
     * from then on runJSCode goes straight to the runner. If no runner is installed yet, the
     * buffered code is still cleared and is never run.
     */
    public static String gameIsReady() {
        UseGA = true;
        if (JSCodes != null) {
            for (String code : JSCodes) {
                if (JSCODE_RUNNER != null) {
                    Logger.d(TAG, "run JS CODE:%s", code);
                    JSCODE_RUNNER.run(code);
                }
            }
            JSCodes.clear();
            JSCodes = null;
        }
        // Once GTCore reports that startup has finished, the script is told that the splash ad is
        // over. Because the buffer is already null at this point, that code runs directly.
        GTCore.getInstance().startGame((ret) -> {
            runJSCode("AppProxy.afterSplashAd();console.log('Splash is end.');");
        });
        return "Android";
    }

    public static String getAppId() {
        return GTStorage.getStorage("INTERNAL_STORAGE_APPID", "");
    }

    /**
     * Returns only the first clip item's text. An empty string covers both an empty clipboard and
     * a non-text item.
     */
    public static String getClipboardData() {
        ClipboardManager clipboardManager = (ClipboardManager) GTCore.getInstance().getMainActivityManager().getMainActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData != null && clipData.getItemCount() > 0) {
            CharSequence text = clipData.getItemAt(0).getText();
            if (text != null) {
                return text.toString();
            }
        }
        return "";
    }

    public static String getDistributionChannel() {
        return GTStorage.getStorage("INTERNAL_DISTRIBUTION_CHANNEL", "");
    }

    /**
     * Produces language-country, such as "zh-CN". showRewardVideoAd tests this string for "zh" to
     * pick the toast language. Formatting with a fixed locale keeps the separator and digits
     * stable.
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        return String.format(Locale.CHINA, "%s-%s", locale.getLanguage(), locale.getCountry());
    }

    public static String getLaunchOptions() {
        return getLaunchOptionsSync();
    }

    /**
     * Builds {"query":{...,"appId","channel","distributionChannel"},"scene":0}, extending the
     * object that SDKManager.getExtraInfo returns. If a put fails, whatever was filled in so far
     * is still returned.
     */
    public static String getLaunchOptionsSync() {
        JSONObject json = new JSONObject();
        try {
            JSONObject query = SDKManager.getExtraInfo();
            query.put("appId", GTStorage.getStorage("INTERNAL_STORAGE_APPID", ""));
            query.put("channel", GTUser.LaunchChannel);
            query.put("distributionChannel", GTStorage.getStorage("INTERNAL_DISTRIBUTION_CHANNEL", ""));
            json.put("query", query);
            json.put("scene", 0);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
        String ret = json.toString();
        Logger.d("Proxy", "LaunchOption:" + ret);
        return ret;
    }

    public static String getPackageName() {
        return GTCore.getInstance().getMainActivityManager().getMainActivity().getPackageName();
    }

    /**
     * Returns at once and queues gameIsReady on the main looper 100 ms later. A TimerTask is
     * accepted because it implements Runnable.
     */
    public static String getPlatform() {
        Logger.d(TAG, "game is launch");
        new Handler(Looper.getMainLooper()).postDelayed(new TimerTask() {
            @Override
            public void run() {
                JavaScriptProxy.gameIsReady();
            }
        }, 100);
        return "Android";
    }

    public static boolean getStorage(String key, boolean defValue) {
        return GTStorage.getStorage(key, defValue);
    }

    /**
     * Reports raw pixel sizes with pixelRatio fixed at 1, so window and screen sizes are equal and
     * statusBarHeight is 0. Cutout insets only affect the safeArea object.
     */
    public static String getSystemInfoSync() {
        JSONObject json = new JSONObject();
        try {
            Activity activity = GTCore.getInstance().getMainActivityManager().getMainActivity();
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            json.put("SDKVersion", "1.0.0");
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("pixelRatio", 1);
            json.put("platform", "Android");
            json.put("screenHeight", height);
            json.put("screenWidth", width);
            json.put("statusBarHeight", 0);
            json.put("system", "Android");
            json.put("version", "");
            json.put("windowHeight", height);
            json.put("windowWidth", width);
            json.put("appName", "");

            JSONObject safeArea = new JSONObject();
            safeArea.put("left", 0);
            safeArea.put("right", 0);
            safeArea.put("top", 0);
            safeArea.put("bottom", 0);
            safeArea.put("width", width);
            safeArea.put("height", height);
            // 获取到 safeArea 信息
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // check null
                WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
                if (windowInsets != null) {
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if (displayCutout != null) {
                        safeArea.put("left", displayCutout.getSafeInsetLeft());
                        safeArea.put("right", displayCutout.getSafeInsetRight());
                        safeArea.put("top", displayCutout.getSafeInsetTop());
                        safeArea.put("bottom", displayCutout.getSafeInsetBottom());

                        // For example, a 1080x2340 screen with an 80 px top cutout gives a
                        // safeArea of top 80, width 1080 and height 2260.
                        safeArea.put("width", width - displayCutout.getSafeInsetLeft() - displayCutout.getSafeInsetRight());
                        safeArea.put("height", height - displayCutout.getSafeInsetTop() - displayCutout.getSafeInsetBottom());
                    }
                }
            }
            json.put("safeArea", safeArea);
            json.put("distributionChannel", GTStorage.getStorage("INTERNAL_DISTRIBUTION_CHANNEL", ""));
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
        String ret = json.toString();
        Logger.d("Proxy", "SystemInfo:" + ret);
        return ret;
    }

    public static boolean hasTicket() {
        return GTStorage.containsKey("VELVABEX_USER_TICKET");
    }

    public static void hideBanner() {

    }

    public static void hideLoading() {
        UIUtils.hideLoading();
    }

    public static void hideNativeAd() {

    }

    public static boolean isNativeInitialize() {
        return NativeInitializeResult;
    }

    /**
     * The three listed distribution channels always count as accepted. Every other channel,
     * including an empty one, depends on the stored PRIVACY_POLICY flag, which defaults to false.
     */
    public static boolean isPolicyOk() {
        String distributionChannel = getDistributionChannel();
        switch (distributionChannel) {
            case "XiaoQi":
            case "AiQu":
            case "YiYuanGou":
                return true;
            default:
                return GTStorage.getStorage("PRIVACY_POLICY", false);
        }
    }

    public static boolean isRewardVideoAdReady() {
        return AdManager.isRewardVideoAdReady();
    }

    /**
     * On success, the openid is saved to GTUser before the reply is built. The reply goes to
     * AppProxy.onCallback as an escaped single-quoted JSON string,
     * {"success":bool,"result":{...}}.
     */
    public static void login(String loginMethod) {
        Logger.d(TAG, "try login with method: %s", loginMethod);
        LoginManager.login(loginMethod, (ret, loginResult) -> {
            Logger.d(TAG, "login with method: %s %s result:%s", loginMethod, (ret) ? "success" : "fail", Utils.toJson(loginResult));
            if (ret) {
                GTUser.OpenID = loginResult.openid;
            }
            JSONObject result = new JSONObject();
            try {
                result.put("success", ret);
                // loginData is blanked before serialisation, so it never appears in the JSON sent
                // to the script.
                loginResult.loginData = "";
                result.put("result", new JSONObject(Utils.toJson(loginResult)));
            } catch (JSONException e) {
                e.printStackTrace(System.out);
            }
            // escape so the JSON text stays inside the single-quoted JS string literal
            String resultText = result.toString().replace("\\", "\\\\").replace("'", "\\'");
            runJSCode(String.format(Locale.CHINA, "AppProxy.onCallback('NativeLoginCallback','%s')", resultText));
        });
    }

    /**
     * Unlike login, this version leaves GTUser.OpenID unchanged and forces code to "0" whatever
     * the outcome. It also logs the script's version fields and replies through
     * gt.native.invokeCallback.
     */
    public static void loginWithMethod(String loginMethod) {
        Logger.d(TAG, "try login with method: %s", loginMethod);
        LoginManager.login(loginMethod, (ret, loginResult) -> {
            Logger.d(TAG, "login result:%s %s", (ret) ? "success" : "fail", Utils.toJson(loginResult));
            // This assignment happens before serialisation, so the reply's result.code is "0"
            // whether or not login succeeded.
            loginResult.code = "0";
            JSONObject result = new JSONObject();
            try {
                result.put("success", ret);
                loginResult.loginData = "";
                result.put("result", new JSONObject(Utils.toJson(loginResult)));
            } catch (JSONException e) {
                e.printStackTrace(System.out);
            }
            runJSCode("console.log(gt.common.Version)");
            runJSCode("console.log(gt.common.BuildTime)");
            callJSCallbackWithJson("NativeLoginCallback", result);
        });
    }

    public static void logout() {
        LoginManager.logout();
    }

    public static void onAccountLogout() {
        runJSCode("AppProxy.onAccountLogout()");
    }

    public static void payWithMethod(String payMethod, int index) {
        IAPManager.payWithMethod(payMethod, index);
    }

    /**
     * JS is buffered while JSCodes is non-null, until gameIsReady flushes it; afterwards the code
     * goes straight to the runner, and is dropped if no runner is set yet. Once the list passes 20
     * entries it is set to null, discarding everything buffered, and later calls go direct.
     */
    public static void runJSCode(String code) {
        if (JSCodes != null) {
            JSCodes.add(code);
            if (JSCodes.size() > 20) {
                JSCodes = null;
            }
        } else {
            if (JSCODE_RUNNER != null) {
                JSCODE_RUNNER.run(code);
            }
        }
    }

    public static void sendEvent(String event, String json) {

    }

    /**
     * For example, success for item 2 produces GA.IAP.onPayResult(true,2). The EVENT_SHOW emit
     * that follows tells the game it is back in the foreground after the payment flow.
     */
    public static void sendPayResult(boolean ret, int index) {
        String callback = String.format(Locale.CHINA, "GA.IAP.onPayResult(%s,%d)", (ret ? "true" : "false"), index);
        runJSCode(callback);
        runJSCode("cc.game.emit(cc.game.EVENT_SHOW)");
    }

    public static void setClipboardData(String text) {
        ClipboardManager clipboardManager = (ClipboardManager) GTCore.getInstance().getMainActivityManager().getMainActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("simple text", text);
        clipboardManager.setPrimaryClip(mClipData);
    }

    /**
     * Replaces any previous runner. Code already dropped while the runner was null is not
     * recovered.
     */
    public static void setJSCodeRunner(JSCodeRunner runner) {
        JSCODE_RUNNER = runner;
    }

    public static void setStorage(String key, boolean value) {
        GTStorage.setStorage(key, value);
    }

    /**
     * Stores the id and passes it to BuglyHelper together with the current distribution channel,
     * then starts the anti-addiction player check with a callback that does nothing.
     */
    public static void setUserId(String userId) {
        Logger.d(TAG, "setUserId:" + userId);
        GTUser.UserID = userId;
        BuglyHelper.setUserId(userId);
        BuglyHelper.setChannel(getDistributionChannel());
        AntiAddiction.checkPlayerID(() -> {

        });
    }

    public static void showBanner(String bannerId) {

    }

    /**
     * Uses the game activity, unlike most methods here, which use the main activity. The dialog is
     * built on the UI thread and cannot be dismissed with back or an outside tap; only the close
     * button closes it.
     */
    public static void showCADPATip() {
        Activity activity = GTCore.getInstance().getGameActivity();
        activity.runOnUiThread(new TimerTask() {
            @Override
            public void run() {
                Dialog cadpaDialog = new Dialog(activity, R.style.custom_dialog);
                cadpaDialog.setContentView(R.layout.dialog_cadpa);
                cadpaDialog.setCancelable(false);
                cadpaDialog.setCanceledOnTouchOutside(false);
                cadpaDialog.show();
                TextView tvContent = cadpaDialog.findViewById(R.id.content);
                // The text comes from INTERNAL_CADPA_TIP in storage, with the built-in Chinese
                // notice as the fallback when that key is absent.
                String text = GTStorage.getStorage("INTERNAL_CADPA_TIP", "1）本游戏是一款玩法简单的合成类游戏，适用于16周岁及以上用户，建议未成年人在家长监护下使用游戏产品。\n" +
                        "2）本游戏基于架空的故事背景和幻想世界观，画面色彩鲜明，配乐明快，设置有两千多段主线剧情。游戏中虚构了部分角色及相关的人物，需要玩家通过合成完成顾客需要的订单获取金币，重建大火焚毁的餐厅；游戏能够锻炼手眼协调能力，益智益脑，适合大部分人日常放松游玩。\n" +
                        "3）根据国家相关要求，游戏中有实名认证系统，未通过实名认证的用户不可进入游戏；认证为未成年的用户除周五、周六、周日及法定节假日每日20时至21时外其他时间均不可进入游戏。\n" +
                        "4）本游戏以餐厅美食为主题，能够辅助培养玩家的手眼协调能力，有助于培养玩家简单的日常生活技能。游戏玩法简单，画面可爱，能够给玩家积极愉悦的情绪体验，增强玩家的自信心");
                tvContent.setText(text);
                TextView btnClose = cadpaDialog.findViewById(R.id.btn_close);
                btnClose.setOnClickListener(v -> {
                    cadpaDialog.dismiss();
                });
            }
        });
    }

    public static void showFullScreenVideoAd() {
        AdManager.showFullscreenVideoAd();
    }

    public static void showInterstitialAd() {
        AdManager.showInterstitialAd();
    }

    public static void showLoading(String title) {
        UIUtils.showLoading(title);
    }

    /**
     * The four-string variant ignores the user's choice; only the overload with a callback name
     * reports back to the script.
     */
    public static void showModal(String title, String content, String showCancel, String cancelText) {
        UIUtils.showModal(title, content, showCancel, cancelText, (ret) -> {

        });
    }

    public static void showNativeAd(String bannerId) {

    }

    /**
     * Passes the helper's JSON response to the named callback unchanged, with no check on the ret
     * flag.
     */
    public static void showPayMethod(String callback, String payMethod) {
        IAPManager.showPayMethodChoose(payMethod, (ret, response) -> {
            callJSCallbackWithJson(callback, response);
        });
    }

    /**
     * Replies through callJSCallback with a JSONObject, so the script gets an object literal such
     * as {"shown":true,"reward":true,"errorCode":0,"errorMsg":"","ecpm":120}. errorCode and
     * errorMsg are fixed.
     */
    public static void showRewardVideoAd(String bannerId, String callback) {
        Logger.d("Proxy", "try to show reward video ad. callbackkey:%s", callback);
        AdManager.showRewardVideoAd(new RewardedVideoAd.AdListener() {
            @Override
            public void onResult(boolean reward, boolean ret, int ecpm) {
                Logger.d(TAG, "激励视频回调：%b %b %d", reward, ret, ecpm);
                JSONObject result = new JSONObject();
                try {
                    result.put("shown", ret);
                    result.put("reward", reward);
                    result.put("errorCode", 0);
                    result.put("errorMsg", "");
                    result.put("ecpm", ecpm);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                callJSCallback(callback, new Object[]{result});
                // When no ad was shown, the user also sees a localized toast after the script has
                // been notified.
                if (!ret) {
                    if (getLanguage().contains("zh")) {
                        showToast("暂无合适的广告，请稍后再试");
                    } else {
                        showToast("No ads, please try again later.");
                    }
                }
            }
        });
    }

    /**
     * Accepts either plain text or JSON carrying a title field; {"title":"Hi"} shows "Hi". If the
     * JSON cannot be parsed, the raw string is shown. The toast lasts 1500 ms.
     */
    public static void showToast(String title) {
        if (title.startsWith("{")) {
            try {
                JSONObject jsonObject = new JSONObject(title);
                title = jsonObject.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (title.equalsIgnoreCase("下单失败")) {
            runJSCode("console.log()");
        }
        UIUtils.showToast(title, 1500);
    }

    /**
     * Stores the key in GTUser before startup. isNativeInitialize keeps returning false until
     * startGame calls back with true.
     */
    public static void startNativeInitialize(String key) {
        GTUser.AESKEY = key;
        GTCore.getInstance().startGame(new BoolCallback() {
            @Override
            public void onResult(boolean ret) {
                NativeInitializeResult = ret;
            }
        });
    }

    /**
     * Returns a snapshot of GTUser fields as JSON. userGroup is always empty, and fields that are
     * still null are left out by JSONObject.put.
     */
    public static String syncUserData() {
        JSONObject json = new JSONObject();
        try {
            json.put("openid", GTUser.OpenID);
            json.put("token", GTUser.VelvabexToken);
            json.put("userId", GTUser.UserID);
            json.put("headicon", GTUser.Avatar);
            json.put("nickname", GTUser.NickName);
            json.put("userGroup", "");
            json.put("taUserId", GTUser.TAUserId);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
        return json.toString();
    }

    public static void updateAPK(String url) {

    }

    /**
     * The duration is in milliseconds and passed straight to the single-shot vibrate call.
     * vibrateLong and vibrateShort use the same call with 400 ms and 15 ms.
     */
    @SuppressLint("MissingPermission")
    public static void vibrate(int time) {
        Vibrator vibrator = (Vibrator) GTCore.getInstance().getMainActivityManager().getMainActivity().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(time);
    }

    @SuppressLint("MissingPermission")
    public static void vibrateLong() {
        Vibrator vibrator = (Vibrator) GTCore.getInstance().getMainActivityManager().getMainActivity().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(400);
    }

    @SuppressLint("MissingPermission")
    public static void vibrateShort() {
        Vibrator vibrator = (Vibrator) GTCore.getInstance().getMainActivityManager().getMainActivity().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(15);
    }


    /**
     * Implemented by the host that can evaluate script. Every native-to-script message in this
     * class ends in its run method.
     */
    public interface JSCodeRunner {
        void run(String code);
    }

    /**
     * Each typed getStorage or setStorage pair delegates to GTStorage. Java overloading picks the
     * variant from the default's static type, so getStorage(k, 0) reads an int while getStorage(k,
     * 0L) reads a long.
     */
    public static String getStorage(String key, String defaultValue) {
        return GTStorage.getStorage(key, defaultValue);
    }

    public static void setStorage(String key, String value) {
        GTStorage.setStorage(key, value);
    }

    /**
     * The reply sends confirm = result and cancel = !result, so exactly one is true.
     * With UseGA set, the reply is two bare booleans; otherwise it is JSON through gt.native.
     */
    public static void showModal(String title, String content, String cancelText, String confirmText, String callback) {
        Logger.d("Proxy", "showModal " + content);
        // For example, a confirmed dialog with UseGA set calls callCallback("cb",true,false).
        // Without UseGA, the script receives {"confirm":true,"cancel":false} through gt.native.
        UIUtils.showModal(title, content, cancelText, confirmText, (result) -> {
            if (UseGA) {
                callJSCallback(callback, new Object[]{result, !result});
            } else {
                JSONObject json = new JSONObject();
                try {
                    json.put("confirm", result);
                    json.put("cancel", !result);
                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                }
                callJSCallbackWithJson(callback, json);
            }
        });
    }

    public static int getStorage(String key, int defValue) {
        return GTStorage.getStorage(key, defValue);
    }

    public static void setStorage(String key, int value) {
        GTStorage.setStorage(key, value);
    }

    public static float getStorage(String key, float defValue) {
        return GTStorage.getStorage(key, defValue);
    }

    public static void setStorage(String key, float value) {
        GTStorage.setStorage(key, value);
    }

    public static long getStorage(String key, long defValue) {
        return GTStorage.getStorage(key, defValue);
    }

    public static void setStorage(String key, long value) {
        GTStorage.setStorage(key, value);
    }

    public static Set<String> getStorage(String key, Set<String> defValue) {
        return GTStorage.getStorage(key, defValue);
    }

    public static void setStorage(String key, Set<String> value) {
        GTStorage.setStorage(key, value);
    }

    /**
     * Unlike the one-argument showToast, this overload does no JSON title extraction and uses the
     * caller's duration.
     */
    public static void showToast(String title, int duration) {
        UIUtils.showToast(title, duration);
    }
}
