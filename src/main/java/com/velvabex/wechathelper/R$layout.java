package com.velvabex.wechathelper;

/**
 * Static int resource id for the user agreement layout.
 */
public final class R$layout {
  public static int user_agreement = 2131427364;

  public R$layout() {}
}
