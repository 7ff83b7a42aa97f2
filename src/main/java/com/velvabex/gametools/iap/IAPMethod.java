/*
 * Integer payment-method codes; they key IAPManager's adapter map, fill IAPAdapter.PayMethod, and
 * are sent as paymentMode in orders.
 */
package com.velvabex.gametools.iap;

public final class IAPMethod
{

    public static final int AiQu = 160;
    public static final int Alipay = 10;
    public static final int ByteDanceXiaoShouBing = 41;
    public static final int ChuDian = 180;
    public static final int WeChat = 2;
    public static final int XiaoQi = 150;
    public static final int YiYuanGou = 170;

}
