/*
 * Holds the signed-in player's session in static fields and fills them from the game server's
 * register endpoints. preregist adds this process's random key and a timestamp to the caller's
 * data, RSA-encrypts it on an executor with the configured public key, then posts it with the
 * launch channel. loginToVelvabex posts a plain openid instead. On code 0 both paths store newUser
 * and the user id, then go through setUserID, which tags crash reports and runs the anti-addiction
 * check before the caller's callback fires. A failed encryption or request shows a modal that
 * re-runs the same call, while a bad response ends with false and an empty JSONObject.
 */
package com.velvabex.gametools.user;

import com.velvabex.gametools.bugly.BuglyHelper;
import com.velvabex.gametools.config.GTConfig;
import com.velvabex.gametools.extra.AntiAddiction;
import com.velvabex.gametools.extra.OperationCallback;
import com.velvabex.gametools.extra.VoidCallback;
import com.velvabex.gametools.storage.GTStorage;
import com.velvabex.gametools.uitls.HTTPUtils;
import com.velvabex.gametools.uitls.Logger;
import com.velvabex.gametools.uitls.RSAEncryptor;
import com.velvabex.gametools.uitls.UIUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class GTUser {

	private static final String TAG = "GTUser";
	public static String TAUserId = "";
	/**
	 * Generated once per class load as a random UUID with its dashes stripped, giving 32 hex
	 * characters; it travels only inside the encrypted register payload.
	 */
	public static String AESKEY = UUID.randomUUID().toString().replaceAll("-", "");
	public static String VelvabexToken = "";
	public static String LaunchChannel = "";
	public static String NickName = "";
	public static String Avatar = "";
	/**
	 * Stays false until a register response sets it.
	 */
	public static boolean NewPlayer;
	public static String UserID = "";
	public static String OpenID = "";

    public static void preregist(final JSONObject userData, final OperationCallback callback) {
		Logger.d(TAG, "preregist to velvabex");
        try {
        	// Writes into the caller's object, so a retry reuses the same key but overwrites the
        	// timestamp with a fresh one.
        	userData.put("aesSecretkey", AESKEY);
        	userData.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }

		RSAEncryptor.encryptWithExecutor(userData.toString(), GTConfig.GameParamsConfig.VelvabexRSAPublicKey, new RSAEncryptor.EncryptionCallback() {
			@Override
			public void onError(Exception e) {
				e.printStackTrace(System.out);
				// The confirm flag is ignored, so any dismissal retries, with no cap on how many
				// times.
				UIUtils.showModal("提示", "注册参数异常(RSA)，请重试", "", "点击重试", new UIUtils.ShowModalCallback() {
					@Override
					public void onResult(boolean confirm) {
						preregist(userData, callback);
					}
				});
			}

			@Override
			public void onSuccess(String encryptedData) {
				JSONObject params = new JSONObject();
				try {
					JSONObject launchOption = new JSONObject();
					JSONObject query = new JSONObject();
					query.put("krq_channel", LaunchChannel);
					launchOption.put("query", query);
					// launchOption is sent as a JSON string, not a nested object; for example
					// {"query":{"krq_channel":""}} while LaunchChannel is unset.
					params.put("launchOption", launchOption.toString());
					params.put("data", encryptedData);
				} catch (JSONException e) {
					e.printStackTrace(System.out);
				}

				HTTPUtils.httpPostWithAppid(HTTPUtils.getUrl("/default/userV3/register"), params, true, new HTTPUtils.HttpListener() {
					@Override
					public void onSuccess(JSONObject obj) {
						try {
							// only the result code is logged, the response carries the token and ticket
							Logger.d(TAG, "登录结果:" + obj.optInt("code"));
							// A non-zero code is thrown into the catch below, so it is handled the
							// same way as a missing field; getInt also throws when code is absent.
							if (obj.getInt("code") != 0) throw new Exception("注册/登录 失败");
							final JSONObject res = obj.getJSONObject("data");
							// The getters throw on missing keys, so newUser, token, userId and
							// openid are required, while taUserId and ticket are optional.
							NewPlayer = res.getBoolean("newUser");
							if (res.has("taUserId")) TAUserId = res.getString("taUserId");
							VelvabexToken = res.getString("token");
							if (res.has("ticket")) {
								Logger.d(TAG, "Save Ticket");
								GTStorage.setStorage("VELVABEX_USER_TICKET", res.getString("ticket"));
							}
							// UserID is set here and then again inside setUserID with the same
							// value.
							UserID = String.valueOf(res.getLong("userId"));
							OpenID = res.getString("openid");
							// The caller only hears back from inside AntiAddiction.checkPlayerID's
							// completion callback, after all the session fields above are already
							// set.
							GTUser.setUserID("" + res.getLong("userId"), () -> {
								Logger.d(TAG, "preregist callback.");
								callback.onResult(true, res);
							});
						} catch (Exception e) {
							e.printStackTrace(System.out);
							UIUtils.showToast("登录注册服务器失败");
							callback.onResult(false, new JSONObject());
						}
					}

					@Override
					public void onFail(JSONObject obj) {
						Logger.d(TAG, obj.toString());
						UIUtils.showModal("提示", "连接注册服务器失败，请重试", "", "点击重试", new UIUtils.ShowModalCallback() {
							@Override
							public void onResult(boolean confirm) {
								preregist(userData, callback);
							}
						});
					}
				});
			}
		});
    }

	public static void loginToVelvabex(final String openId, final OperationCallback callback) {
		Logger.d(TAG, "login to velvabex");
		// Set before the request, so OpenID keeps this value even when the login fails.
		OpenID = openId;
		JSONObject params = new JSONObject();
		try {
			JSONObject launchOption = new JSONObject();
			JSONObject query = new JSONObject();
			query.put("krq_channel", LaunchChannel);
			launchOption.put("query", query);
			params.put("launchOption", launchOption.toString());
			params.put("openid", openId);
		} catch (JSONException e) {
			e.printStackTrace(System.out);
		}

		// Uses a different endpoint and the HTTPUtils overload without the boolean flag that
		// preregist passes.
		HTTPUtils.httpPostWithAppid(HTTPUtils.getUrl("/default/user/register"), params, new HTTPUtils.HttpListener() {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					Logger.d(TAG, "登录结果:" + obj.toString());
					if (obj.getInt("code") != 0) throw new Exception("注册/登录 失败");
					final JSONObject res = obj.getJSONObject("data");
					NewPlayer = res.getBoolean("newUser");
					// Unlike preregist, only NewPlayer and UserID are filled from this response.
					GTUser.setUserID("" + res.getLong("userId"), () -> callback.onResult(true, res));
				} catch (Exception e) {
					e.printStackTrace(System.out);
					UIUtils.showToast("登录注册服务器失败");
					callback.onResult(false, new JSONObject());
				}
			}

			@Override
			public void onFail(JSONObject obj) {
				Logger.d(TAG, obj.toString());
				UIUtils.showModal("提示", "连接注册服务器失败，请重试", "", "点击重试", new UIUtils.ShowModalCallback() {
					@Override
					public void onResult(boolean confirm) {
						loginToVelvabex(openId, callback);
					}
				});
			}
		});
	}

	/**
	 * The order matters: UserID is set first so the crash tags and the anti-addiction check see
	 * the new id, and the callback runs last, once the check finishes.
	 */
	public static void setUserID(String userId, VoidCallback callback) {
		UserID = userId;
		Logger.d(TAG, "UserId：" + UserID);
		BuglyHelper.setUserId(UserID);
		// The channel comes from storage and defaults to an empty string.
		BuglyHelper.setChannel(GTStorage.getStorage("INTERNAL_DISTRIBUTION_CHANNEL", ""));
		AntiAddiction.checkPlayerID(callback);
	}
}
