/*
 * Static helpers for the game tools layer: JSON conversion through one shared Gson instance, MD5
 * hex hashing, an 11-digit phone number check, opening a URL, and reading the app label and screen
 * orientation from the game activity held by GTCore. The methods do not call each other except
 * toJson using gson(); the ones that read the game activity expect GTCore to already hold one.
 */
package com.velvabex.gametools.uitls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.velvabex.gametools.GTCore;
import com.velvabex.gametools.extra.SDKManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Utils {
    /**
     * One Gson instance is shared by fromJson, toJson and gson(), so every conversion uses the
     * same default settings.
     */
    private static final Gson GSON = new Gson();

    private Utils() {
        // Throwing here blocks instantiation even through reflection, keeping the class purely
        // static.
        throw new AssertionError("");
    }

    public static void exitApplication() {
        // System.exit(0) runs only when SDKManager.exitApplication returns false.
        if (!SDKManager.exitApplication()) {
            System.exit(0);
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String getApplicationName() {
        try {
            Context context = GTCore.getInstance().getGameActivity();
            PackageManager packageManager = context.getPackageManager();
            // Any exception is logged and turned into null, for example a missing game activity or
            // a label resource id of 0, which getString cannot resolve.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Gson gson() {
        return GSON;
    }

    public static boolean isPortrait() {
        Activity activity = GTCore.getInstance().getGameActivity();
        // Any orientation other than portrait, including undefined, returns false; a missing game
        // activity throws NullPointerException.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 校验电话号码
     *
     * @param mobiles 电话号码
     * @return 是否有效
     */
    public static boolean isValidPhoneNumber(String mobiles) {
        if (mobiles == null) return false;

        // The number must be exactly 11 digits, start with 1 and have 3 to 9 as its second digit:
        // "13912345678" passes, while "12912345678" and "+8613912345678" fail.
        Pattern p = Pattern.compile("^1[3-9]\\d{9}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    /**
     * md5转换
     *
     * @param plainText 明文
     * @return md5转换后的密文
     */
    public static String md5(String plainText) {
        // Null or empty input skips hashing and returns "".
        if (!TextUtils.isEmpty(plainText)) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                // getBytes() uses the platform default charset.
                byte[] bs = digest.digest(plainText.getBytes());
                StringBuilder hexString = new StringBuilder();
                for (byte b : bs) {
                    // Masking turns byte -1 into 255, so toHexString gives "ff" instead of
                    // "ffffffff".
                    int temp = b & 0xff;// 得到每个字节的无符号int类型
                    String tempHex = Integer.toHexString(temp);
                    // Byte 0x0a gives "a" and is padded to "0a", so each of the 16 digest bytes
                    // adds two characters and the result has 32.
                    if (tempHex.length() == 1) { // 补0
                        tempHex = "0" + tempHex;
                    }
                    hexString.append(tempHex);
                }
                return hexString.toString().toUpperCase();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }

    public static void openBrowser(final Context context, final String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // startActivity throws ActivityNotFoundException when nothing can handle ACTION_VIEW for
        // this URI.
        context.startActivity(intent);
    }

    public static String toJson(Object object) {
        // A JSONObject uses its own toString, because Gson would serialize the object's internal
        // fields rather than the JSON it holds.
        if (object instanceof JSONObject) {
            return object.toString();
        }
        return gson().toJson(object);
    }

    /**
     * 接口调用结果的回调
     */
    public interface JSONCallback {
        /**
         * 回调
         *
         * @param success 接口调用成功
         * @param json    接口调用的返回结果
         */
        void onResult(boolean success, JSONObject json);
    }


}
