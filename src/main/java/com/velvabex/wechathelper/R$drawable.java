/*
 * Drawable resource holder that declares no ids, only a no-argument constructor.
 */
package com.velvabex.wechathelper;

public final class R$drawable {
  public R$drawable() {}
}
