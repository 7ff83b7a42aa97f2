package com.velvabex.wechathelper;

/**
 * Static int resource ids for three views, kept as non-final fields.
 */
public final class R$id {
  public static int effective_date = 2131230793;

  public static int settings_fragment = 2131231638;

  public static int weData = 2131231644;

  public R$id() {}
}
