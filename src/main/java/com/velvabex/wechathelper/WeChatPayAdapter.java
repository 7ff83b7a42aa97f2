/*
 * Turns the order server's JSON pay params into a WeChat PayReq and sends it through the shared
 * WeChatHelper.api. The payment result arrives later through WeChatEntryActivity, not from this
 * call. Only params that fail to parse are reported here, as a failed WeChat pay result.
 */
package com.velvabex.wechathelper;

import com.velvabex.gametools.iap.IAPAdapter;
import com.velvabex.gametools.iap.IAPManager;
import com.velvabex.gametools.iap.IAPMethod;
import com.velvabex.gametools.uitls.Logger;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat Pay: hands the order server's pay params to WeChat; the answer comes back through
 * WeChatEntryActivity.
 */
public class WeChatPayAdapter extends IAPAdapter {

    public WeChatPayAdapter() {
        PayMethod = IAPMethod.WeChat;
    }

    @Override
    public void requestPay(String params) {
        // getString throws on a missing key, so any one of the seven fields missing fails the
        // whole payment.
        try {
            JSONObject json = new JSONObject(params);
            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.packageValue = json.getString("package");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.sign = json.getString("sign");
            // Only the prepay id is logged, not the signature.
            Logger.d("WeChatPay", "pay with prepayid %s", req.prepayId);
            WeChatHelper.api.sendReq(req);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
            IAPManager.onPayResult(IAPMethod.WeChat, false, "支付参数错误");
        }
    }
}
