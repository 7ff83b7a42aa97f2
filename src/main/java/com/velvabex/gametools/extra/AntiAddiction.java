/*
 * Runs the play-time restriction check. checkPlayerID is the entry point: listed distribution
 * channels, and apps where SDKManager.needCheckAntiAddiction() is false, go straight to the
 * callback. Otherwise it asks the server for the user's auth record and caches the age, the
 * server-minus-local clock offset and a can-play flag in static fields. A non-zero code opens a
 * real-name dialog that posts the name and ID via uploadPlayerRealNameAuth. Network and parse
 * failures retry every second with no limit. For players under 18, onGotPlayerAge starts a timer
 * that blocks play outside the allowed hour. All state is static and shared by the query path and
 * the upload path.
 */
package com.velvabex.gametools.extra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velvabex.gametools.GTCore;
import com.velvabex.gametools.R;
import com.velvabex.gametools.storage.GTStorage;
import com.velvabex.gametools.uitls.HTTPUtils;
import com.velvabex.gametools.uitls.Logger;
import com.velvabex.gametools.uitls.UIUtils;
import com.velvabex.gametools.uitls.Utils;
import com.velvabex.gametools.user.GTUser;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AntiAddiction {

    public interface Callback {
        void onResult(boolean isSuccess);
    }

    private interface RealNameAuthCallback {
        void onResult(int errorCode);
    }

    private static final String TAG = "AntiAddiction";
    //玩家年龄，18为界线
    private static int PLAYER_AGE;
    //服务器时间与本地时间的差值
    private static long TIME_GAP = 0;
    //年轻人当天是否拥有游戏权限
    private static boolean IS_YOUNG_DAY = false;

    /**
     * 定时检查未成年人当前是否处于允许游戏的时间段
     */
    private static void checkPlayTime() {
        //每隔一段时间判断下时间
        Timer timer = new Timer();
        // A delay of 0 runs the first check at once, then every 10000 ms on the Timer's own
        // thread; each call creates a new Timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Calendar calendar = Calendar.getInstance();
                // Estimates the server time by adding the offset: if the server reported 1,000,600
                // while the local clock read 1,000,000, TIME_GAP is 600 and the check uses local
                // time plus 600 ms.
                calendar.setTime(new Date(System.currentTimeMillis() + TIME_GAP));
                // Play continues only while the hour is 20 in the default time zone and
                // IS_YOUNG_DAY is true; at 21:00 the hour is 21, so the timer is cancelled and the
                // modal appears once.
                if (calendar.get(Calendar.HOUR_OF_DAY) != 20 || !IS_YOUNG_DAY) {
                    timer.cancel();
                    UIUtils.showModal("提示", "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》的相关要求，网络游戏未成年用户仅可在周五、周六、周日及法定节假日每日20时至21时登录游戏，您现在无法登录游戏。", "退出游戏", "重新认证", new UIUtils.ShowModalCallback() {
                        @Override
                        public void onResult(boolean isConfirm) {
                            // Re-authenticating passes an empty callback, but a successful upload
                            // calls onGotPlayerAge again, which starts a fresh timer for a minor.
                            if (isConfirm) {
                                showIDInput(() -> {
                                });
                            } else {
                                Utils.exitApplication();
                            }
                        }
                    });
                }
            }
        }, 0, 10000);
    }

    /**
     * 获取防沉迷信息
     */
    public static void checkPlayerID(VoidCallback callback) {
        //部分渠道不检测防沉迷
        String channelName = GTStorage.getStorage("INTERNAL_DISTRIBUTION_CHANNEL", "");
        // Channel names listed here skip the whole check; an unset channel reads as "" and falls
        // to default.
        switch (channelName) {
            case "ChuDian":
            case "XiaoQi":
            case "ZhangWan":
            case "ByteDanceXiaoShouBing":
            case "AiQu":
            case "ZhiQu":
            case "YiYuanGou":
                callback.onResult();
                return;
            default:
                break;
        }
        //部分应用不检测防沉迷
        if (!SDKManager.needCheckAntiAddiction()) {
            callback.onResult();
            return;
        }

        // 获取用户防沉迷信息
        JSONObject args = new JSONObject();
        // If put fails, the request is still sent.
        try {
            args.put("userId", GTUser.UserID);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
        HTTPUtils.httpPostWithAppid("https://game.api-server.example/default/user/getUserAuth", args, new HTTPUtils.HttpListener() {
            @Override
            public void onFail(JSONObject result) {
                // Retries after 1000 ms on the main looper, as many times as needed; the caller's
                // callback waits until a later attempt succeeds.
                new Handler(Looper.getMainLooper()).postDelayed(new TimerTask() {
                    @Override
                    public void run() {
                        checkPlayerID(callback);
                    }
                }, 1000);
            }

            @Override
            public void onSuccess(JSONObject result) {
                Logger.d(TAG, result.toString());
                try {
                    if (result.getInt("code") == 0) {
                        JSONObject data = result.getJSONObject("data");
                        PLAYER_AGE = data.getInt("age");
                        // Both timestamps are in milliseconds, so TIME_GAP is the number of
                        // milliseconds to add to local time.
                        TIME_GAP = data.getLong("timestamp") - System.currentTimeMillis();
                        IS_YOUNG_DAY = data.getBoolean("canPlay");
                        // Runs before the callback, so for a minor the timer is already scheduled,
                        // and its first check may already have run, when the caller continues.
                        onGotPlayerAge();
                        callback.onResult();
                    } else {
                        // Any non-zero code opens the dialog, and the original callback is passed
                        // on so it runs only after a successful upload.
                        showIDInput(callback);
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    // Missing or mistyped fields in data land here and use the same one-second
                    // retry as a network failure.
                    new Handler(Looper.getMainLooper()).postDelayed(new TimerTask() {
                        @Override
                        public void run() {
                            checkPlayerID(callback);
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * 得到用户年龄后的处理
     */
    private static void onGotPlayerAge() {
        // Strictly below 18: age 17 starts the timer, age 18 does not.
        if (PLAYER_AGE < 18) {
            checkPlayTime();
        }
    }

    /**
     * 实名认证输入界面
     */
    @SuppressLint("ClickableViewAccessibility")
    private static void showIDInput(VoidCallback callback) {
        // Depends on ActivityMainListener having already stored a main activity; the dialog is
        // built against whatever getMainActivity returns.
        Activity activity = GTCore.getInstance().getMainActivityManager().getMainActivity();
        // Callers include timer and network callbacks, so the dialog is built on the UI thread
        // whichever thread calls this.
        activity.runOnUiThread(() -> {
            Dialog dialog = new Dialog(activity, R.style.custom_dialog);
            dialog.setContentView(R.layout.dialog_anti_addiction);
            // With cancel disabled, the dialog closes only after an upload returns code 0.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            //实名认证界面UI
            TextView tip = dialog.findViewById(R.id.tip);
            Button confirmButton = dialog.findViewById(R.id.btn_summit);
            EditText nameInput = dialog.findViewById(R.id.name_input);
            // Touching either input hides the last error tip; returning false lets the touch still
            // focus and edit the field.
            nameInput.setOnTouchListener((view, motionEvent) -> {
                tip.setVisibility(View.INVISIBLE);
                return false;
            });
            EditText idcardInput = dialog.findViewById(R.id.idcard_input);
            idcardInput.setOnTouchListener((view, motionEvent) -> {
                tip.setVisibility(View.INVISIBLE);
                return false;
            });
            nameInput.selectAll();
            nameInput.requestFocus();
            //姓名和身份证输入信息校验
            confirmButton.setOnClickListener(view -> {
                String nameString = nameInput.getText().toString();
                String idcardString = idcardInput.getText().toString();
                // The only checks are a non-empty name and an ID exactly 18 characters long, so a
                // 17-character ID shows the format error without a request.
                if (nameString.isEmpty()) {
                    tip.setText("提示：请输入真实姓名");
                    tip.setVisibility(View.VISIBLE);
                } else {
                    if (idcardString.length() != 18) {
                        tip.setText("提示：身份证格式错误");
                        tip.setVisibility(View.VISIBLE);
                    } else {
                        uploadPlayerRealNameAuth(nameString, idcardString, new RealNameAuthCallback() {
                            @Override
                            public void onResult(int errorCode) {
                                // Only 0 closes the dialog; -1, -2 and -3 all show the same
                                // failure text and leave the dialog open for another try.
                                if (errorCode == 0) {
                                    // 认证成功
                                    callback.onResult();
                                    dialog.dismiss();
                                } else {
                                    tip.setText("提示：认证失败。请如实填写认证信息。");
                                    tip.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
            });
        });
    }

    /**
     * 上传实名认证信息
     *
     * @param realName 姓名
     * @param idcard   身份证号
     * @param callback 回调函数
     */
    private static void uploadPlayerRealNameAuth(String realName, String idcard, @NonNull RealNameAuthCallback callback) {
        // Unlike the query path, a failed upload is not retried here; the user can press submit
        // again.
        JSONObject param = new JSONObject();
        try {
            param.put("userId", GTUser.UserID);
            param.put("name", realName);
            param.put("idcard", idcard);
            param.put("age", -1);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
        HTTPUtils.httpPostWithAppid("https://game.api-server.example/default/user/auth", param, new HTTPUtils.HttpListener() {
            @Override
            public void onFail(JSONObject result) {
                callback.onResult(-1);
            }

            @Override
            public void onSuccess(JSONObject result) {
                Logger.d("PlayerCheck", result.toString());
                try {
                    if (result.getInt("code") == 0) {
                        JSONObject data = result.getJSONObject("data");
                        PLAYER_AGE = data.getInt("age");
                        TIME_GAP = data.getLong("timestamp") - System.currentTimeMillis();
                        IS_YOUNG_DAY = data.getBoolean("canPlay");
                        // Reports success before any minor agreement modal, so the dialog is
                        // dismissed and the caller continues while that modal is still showing.
                        callback.onResult(0);
                        if (PLAYER_AGE < 18) {
                            //未成年人需先同意防沉迷限制
                            UIUtils.showModal(
                                    "防止沉迷限制提示",
                                    GTCore.getInstance().getMainActivityManager().getMainActivity().getString(R.string.young_agreement)
                                    , "", "我同意防沉迷限制进入游戏", new UIUtils.ShowModalCallback() {
                                        @Override
                                        public void onResult(boolean isConfirm) {
                                            // The modal ignores which button is pressed, so the
                                            // timer starts after any button once the modal closes.
                                            onGotPlayerAge();
                                        }
                                    });
                        } else {
                            UIUtils.showToast("认证成功！", 1500);
                            onGotPlayerAge();
                        }
                    } else if (result.getInt("code") == 1) {
                        callback.onResult(-2);
                    } else if (result.getInt("code") == 11) {
                        callback.onResult(-3);
                    } else {
                        callback.onResult(-1); //上传服务器失败
                    }
                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                    callback.onResult(-1); //上传服务器失败
                }
            }
        });
    }
}
