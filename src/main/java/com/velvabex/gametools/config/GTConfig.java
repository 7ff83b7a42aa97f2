/*
 * Fetches the app's runtime configuration from the server, stores it in the static
 * GameParamsConfig and then runs a VoidCallback. When the response code is 0, the "data" object is
 * mapped onto GameParamsClass's public fields, and each key is also copied as a string into a
 * private map so it can be read by name. A request failure, a non-zero code or a parse exception
 * shows a modal whose callback ignores the button pressed and calls fetchGameConfig again with the
 * same callback. As a result, the callback is reached only after a code-0 response has been fully
 * parsed.
 */
package com.velvabex.gametools.config;

import com.velvabex.gametools.extra.VoidCallback;
import com.velvabex.gametools.uitls.HTTPUtils;
import com.velvabex.gametools.uitls.Logger;
import com.velvabex.gametools.uitls.UIUtils;
import com.velvabex.gametools.uitls.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class GTConfig {

    /**
     * Log tag.
     */
    private static final String TAG = "Config";

    /**
     * Null until the first successful fetch; each success assigns a new instance rather than
     * updating the old one.
     */
    public static GameParamsClass GameParamsConfig = null;

    public static class GameParamsClass {
        public String ShushuAppId = "";
        public String ShushuServerUrl = "";
        public String GravityEngineAccessToken = "";
        public String AuditModeUUID = "";
        public String VelvabexRSAPublicKey = "";
        public String RewardedVideoAdId = "";
        public String AdPlatformAppId = "";
        public String WeChatOpenAppId = "";
        public String ByteDanceClientKey = "";
        public String OceanEngineAppid = "";
        public String OAIDCert = "";
        public int EnableGEDryRunPayEvent = 0;
        public String ProductCode = "";
        public String ProductKey = "";
        /**
         * Filled from every key of the last response, so it also holds keys that have no matching
         * field.
         */
        private Map<String, String> others = new HashMap<>();

        /**
         * Returns null for any key absent from the response, so callers must check for null before
         * using the result.
         */
        public String getStringForKey(String key) {
            return others.get(key);
        }

        public void setStringForKey(String key, String value) {
            others.put(key, value);
        }
    }

    /**
     * 获取线上运行应用所需的各种配置信息
     */
    public static void fetchGameConfig(VoidCallback callback) {
        HTTPUtils.httpPostWithAppid("https://game.api-server.example/default/extra/getNewConfigs?type=1", null, new HTTPUtils.HttpListener() {
            @Override
            public void onFail(JSONObject result) {
                Logger.d(TAG, "获取游戏基础配置请求失败");
                UIUtils.showModal("提示", "应用配置请求失败，请重试", "", "重试", new UIUtils.ShowModalCallback() {
                    @Override
                    public void onResult(boolean isConfirm) {
                        fetchGameConfig(callback);
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (result.getInt("code") == 0) {
                        JSONObject data = result.getJSONObject("data");
                        Logger.d(TAG, "游戏基础配置:" + data.toString());
                        // Because GameParamsClass has a no-argument constructor, any field missing
                        // from the response keeps its initial value of "" or 0.
                        GameParamsConfig = Utils.gson().fromJson(data.toString(), GameParamsClass.class);
                        // 所有字段也按字符串另存一份，便于按键名读取
                        Iterator<String> keys = data.keys();
                        // data.getString turns non-string values into text, so a numeric field
                        // such as EnableGEDryRunPayEvent 1 is stored here as "1".
                        while (keys.hasNext()) {
                            String key = keys.next();
                            GameParamsConfig.setStringForKey(key, data.getString(key));
                        }
                        // Runs only after both the field mapping and the key copy have finished.
                        callback.onResult();
                    } else {
                        // Sends a non-zero code into the same catch block as parse errors, so both
                        // get the same retry modal.
                        throw new Exception("获取游戏配置失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    Logger.d(TAG, "获取游戏基础配置失败:" + result.toString());
                    UIUtils.showModal("提示", "应用配置解析失败，请重试", "", "重试", new UIUtils.ShowModalCallback() {
                        @Override
                        public void onResult(boolean isConfirm) {
                            fetchGameConfig(callback);
                        }
                    });
                }
            }
        });
    }
}
