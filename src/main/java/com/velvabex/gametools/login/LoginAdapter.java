/*
 * Base class for a pluggable login method. Subclasses implement init and login and report through
 * Callback, and regist puts the instance into LoginManager's registry under a method name.
 */
package com.velvabex.gametools.login;

import android.app.Activity;

public abstract class LoginAdapter {

    public interface Callback {
        void onResult(boolean success, LoginResult result);
    }

    public abstract void init(Activity activity);

    public abstract void login(Callback callback);

    /**
     * Optional to override; LoginManager.logout calls it on every registered adapter.
     */
    public void logout() {}

    public void regist(String methodName) {
        LoginManager.registAdapter(methodName, this);
    }

    public static final String OpenId = "openid";
    public static final String UnionId = "unionid";
    public static final String Nickname = "nickname";
    public static final String Avatar = "avatar";
    public static final String Code = "code";
    public static final String Message = "msg";
}
