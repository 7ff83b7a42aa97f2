/*
 * Static entry points that the game side calls with JSON strings and NativeCallback objects,
 * forwarding each call to GTCore, LoginManager, IAPManager, AdManager or GTAnalytics. Incoming
 * property strings are parsed into JSONObject; on a parse error the stack trace is printed and
 * nothing is forwarded. Results go back through OnStringResult as JSON text or through
 * OnBoolResult as a flag. Pay-result listeners live in a shared map keyed by callback, so
 * onPayResult and offPayResult must be given the same callback object. showCADPATip builds a modal
 * text dialog on the activity's UI thread.
 */
package com.velvabex.gametools.unity;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.velvabex.gametools.GTCore;
import com.velvabex.gametools.R;
import com.velvabex.gametools.ad.AdManager;
import com.velvabex.gametools.ad.RewardedVideoAd;
import com.velvabex.gametools.analytics.AnalyticsEvents;
import com.velvabex.gametools.analytics.DynamicPropertiesHandler;
import com.velvabex.gametools.analytics.GTAnalytics;
import com.velvabex.gametools.analytics.StringDynamicPropertiesHandler;
import com.velvabex.gametools.extra.BoolCallback;
import com.velvabex.gametools.extra.NativeCallback;
import com.velvabex.gametools.iap.IAPManager;
import com.velvabex.gametools.login.LoginManager;
import com.velvabex.gametools.storage.GTStorage;
import com.velvabex.gametools.uitls.Logger;
import com.velvabex.gametools.uitls.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityProxy {
    private static final String TAG = "UnityProxy";

    /**
     * The pay-result listener added for each Unity callback.
     */
    private static final Map<NativeCallback, BoolCallback> PAY_RESULT_LISTENERS = new HashMap<>();

    public static void addUserProperties(String properties) {
        try {
            // Malformed JSON ends the call after printing the error, so no properties reach
            // GTAnalytics.
            JSONObject object = new JSONObject(properties);
            GTAnalytics.addUserProperties(object);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    public static void init(final NativeCallback callback) {
        // The callback's OnBoolResult is handed to startGame as its result listener.
        GTCore.getInstance().startGame(callback::OnBoolResult);
    }

    public static void login(final String type, final NativeCallback callback) {
        LoginManager.login(type, (success, result) -> {
            Logger.d(TAG, "login with method: %s %s result:%s", type, success ? "success" : "fail", Utils.toJson(result));
            // Login counts as successful only if the SDK reports success and openid is non-null
            // and non-empty; success with openid "" is reported as {"success":false,...}.
            if (success && result.openid != null && !result.openid.isEmpty()) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("success", success);
                    // The result is serialized with Gson and parsed back so it nests as a JSON
                    // object rather than a quoted string.
                    jsonObject.put("result", new JSONObject(Utils.toJson(result)));

                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                }
                callback.OnStringResult(jsonObject.toString());
            } else {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("success", false);
                    // A null result becomes an empty object, so the "result" key is present in
                    // both branches.
                    jsonObject.put("result", result != null ? new JSONObject(Utils.toJson(result)) : new JSONObject());
                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                }
                callback.OnStringResult(jsonObject.toString());
            }
        });
    }

    /**
     * Removes the listener that onPayResult added for this callback.
     */
    public static void offPayResult(NativeCallback callback) {
        // remove returns null for a callback never passed to onPayResult, and that null is what
        // stopListenOnPayResult then receives.
        IAPManager.stopListenOnPayResult(PAY_RESULT_LISTENERS.remove(callback));
    }

    public static void onPayResult(NativeCallback callback) {
        // Each call creates a new listener instance; keeping it in the map is what lets
        // offPayResult unregister that exact instance later.
        BoolCallback listener = callback::OnBoolResult;
        // Calling this twice with one callback replaces the stored listener, so offPayResult later
        // removes only the second one from IAPManager.
        PAY_RESULT_LISTENERS.put(callback, listener);
        IAPManager.listenOnPayResult(listener);
    }

    public static String[] queryAvailableLoginMethod() {
        return LoginManager.queryAvailableMethod();
    }

    public static void requestPay(String orderInfo) {
        // orderInfo is forwarded as-is, without being parsed here.
        IAPManager.requestOrderAndPay(orderInfo);
    }

    public static void setDefaultProperties(String properties) {
        try {
            JSONObject object = new JSONObject(properties);
            GTAnalytics.setDefaultProperties(object);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    public static void setDynamicProperties(final StringDynamicPropertiesHandler handler) {
        GTAnalytics.setDynamicProperties(new DynamicPropertiesHandler() {
            @Override
            public JSONObject getDynamicSuperProperties() {
                try {
                    return new JSONObject(handler.GetDynamicProperties());
                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                    return new JSONObject();
                }
            }
        });
    }

    public static void setUserFirstProperties(String properties) {
        try {
            JSONObject object = new JSONObject(properties);
            // Same parse-then-forward pattern as addUserProperties; invalid JSON sends nothing.
            GTAnalytics.setUserFirstProperties(object);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    public static void setUserProperties(String properties) {
        try {
            JSONObject object = new JSONObject(properties);
            GTAnalytics.setUserProperties(object);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    public static void showCADPATip() {
        Activity activity = GTCore.getInstance().getGameActivity();
        // The dialog must be built on the UI thread; the TimerTask serves only as the Runnable,
        // and a missing game activity throws before posting.
        activity.runOnUiThread(new TimerTask() {
            @Override
            public void run() {
                Dialog dialog = new Dialog(activity, R.style.custom_dialog);
                dialog.setContentView(R.layout.dialog_cadpa);
                // Back and outside touches cannot close the dialog, so btn_close is the only way
                // out.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                TextView content = dialog.findViewById(R.id.content);
                // Text stored under INTERNAL_CADPA_TIP overrides the built-in default shown when
                // nothing is stored.
                String cadpaVal = GTStorage.getStorage("INTERNAL_CADPA_TIP",
                        "1）本游戏是一款玩法简单的合成类游戏，适用于16周岁及以上用户，建议未成年人在家长监护下使用游戏产品。\n"
                                + "2）本游戏基于架空的故事背景和幻想世界观，画面色彩鲜明，配乐明快，设置有两千多段主线剧情。"
                                + "游戏中虚构了部分角色及相关的人物，需要玩家通过合成完成顾客需要的订单获取金币，重建大火烧毁的餐厅；"
                                + "游戏能够锻炼手眼协调能力，益智益脑，适合大部分人日常放松游玩。\n"
                                + "3）根据国家相关要求，游戏中有实名认证系统，未通过实名认证的用户不可进入游戏；认证为未成年的用户除周五、周六、周日及法定节假日每日20时至21时外其他时间均不可进入游戏。\n"
                                + "4）本游戏以餐厅美食为主题，能够辅助培养玩家的手眼协调能力，有助于培养玩家简单的日常生活技能。游戏玩法简单，画面可爱，"
                                + "能够给玩家积极愉悦的情绪体验，增强玩家的自信心");

                content.setText(cadpaVal);
                TextView btnClose = dialog.findViewById(R.id.btn_close);
                btnClose.setOnClickListener(view -> dialog.dismiss());
            }
        });
    }

    public static void showRewardVideoAd(String tag, final NativeCallback callback) {
        Logger.d(TAG, "try to show reward video ad.");
        AdManager.showRewardVideoAd(new RewardedVideoAd.AdListener() {
            @Override
            public void onResult(boolean rewarded, boolean shown, int ecpm) {
                Logger.d(TAG, "激励视频回调：%b %b %d", rewarded, shown, ecpm);

                JSONObject eventParams = new JSONObject();
                try {
                    eventParams.put("tag", tag);
                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                }
                GTAnalytics.track(rewarded ? AnalyticsEvents.VideoAdEnded : AnalyticsEvents.VideoAdClosed, eventParams);

                JSONObject event = new JSONObject();
                try {
                    event.put("shown", shown);
                    event.put("reward", rewarded);
                    // errorCode is always 0 and errorMsg empty, so the caller sees an unsuccessful
                    // ad only through shown or reward being false.
                    event.put("errorCode", 0);
                    event.put("errorMsg", "");
                    event.put("ecpm", ecpm);
                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                }
                // toJson returns the JSONObject's own text, for example
                // {"shown":true,"reward":true,"errorCode":0,"errorMsg":"","ecpm":120}.
                callback.OnStringResult(Utils.toJson(event));
            }
        });
    }

    public static void timeEvent(String eventName) {
        GTAnalytics.timeEvent(eventName);
    }

    public static void track(String name, String properties) {
        try {
            // Invalid properties JSON drops the whole event rather than tracking it without
            // properties.
            GTAnalytics.track(name, new JSONObject(properties));
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    public static void trackFirst(String name, String properties) {
        try {
            // Same handling as track: the event is sent only if properties parses.
            GTAnalytics.trackFirst(name, new JSONObject(properties));
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    public static void appendUserProperties(String properties) {
        try {
            // Invalid JSON prints the error and appends nothing.
            GTAnalytics.appendUserProperties(new JSONObject(properties));
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    public static void uniqAppendUserProperties(String properties) {
        try {
            // Same handling as appendUserProperties, forwarded to the unique-append call instead.
            GTAnalytics.uniqAppendUserProperties(new JSONObject(properties));
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }
}
