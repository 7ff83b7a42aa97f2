/*
 * Holds one login's outcome. Strings default to empty, so LoginManager can call isEmpty directly;
 * loginData stays null until a server login succeeds.
 */
package com.velvabex.gametools.login;

public class LoginResult {
    public String method = "";
    public String ticket = "";
    public String logincode = "";
    public String userId = "";
    public String openid = "";
    public String unionid = "";
    public String nickname = "";
    public String avatar = "";
    public String msg = "";
    public String code = "";
    public String loginData; // 自动填入登录服务器的返回值

    public String qrcodeImagePath = "";
}
