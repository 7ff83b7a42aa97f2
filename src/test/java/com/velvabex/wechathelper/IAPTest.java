/*
 * Tests the pay-method dialog and WeChat payment through WeChatPlayer, which keeps the requests
 * sent to WeChat in SENT and can feed a response back. startWithProducts starts the game, calls
 * WeChatPlayer.listen and waits until HTTPUtils logs the product-list reply, since the dialog
 * shows product names and prices. chosen opens the dialog for GEM, clicks one button and returns
 * the first script sent back. The tests cover the method code each choice yields and an order from
 * Unity that is first refused, then accepted, with listeners that unregister themselves. They also
 * cover how requestPay picks an adapter.
 */
package com.velvabex.wechathelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.velvabex.example.ExampleApplication;
import com.velvabex.example.MainActivity;
import com.velvabex.gametools.GameHost;
import com.velvabex.gametools.JavaScriptProxy;
import com.velvabex.gametools.R;
import com.velvabex.gametools.extra.NativeCallback;
import com.velvabex.gametools.iap.IAPAdapter;
import com.velvabex.gametools.iap.IAPManager;
import com.velvabex.gametools.iap.IAPMethod;
import com.velvabex.gametools.unity.UnityProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class IAPTest {

    /**
     * A product the product list knows, bought once.
     */
    private static final String GEM = "{\"product\":\"gem_60\",\"amount\":1}";

    private static void startWithProducts() throws Exception {
        GameHost.startGame();
        WeChatPlayer.listen();
        GameHost.idleUntil(() -> ShadowLog.getLogsForTag("HTTPUtils").stream().anyMatch(log -> log.msg.contains("getProductList ->")));
    }

    private static String chosen(int button) {
        // Cleared so that this choice's callback is the script at index 0.
        MainActivity.JS_RECEIVED.clear();
        JavaScriptProxy.showPayMethod("pay", GEM);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
        return MainActivity.JS_RECEIVED.get(0);
    }

    /**
     * A Unity listener that stops listening from inside its own pay result.
     */
    private static NativeCallback payOnce(List<Object> paid) {
        // Removing itself inside OnBoolResult means each instance takes only the first pay result;
        // the second test checks that a listener leaving during delivery neither skips nor repeats
        // the other one.
        return new NativeCallback() {
            public void OnBoolResult(boolean result) {
                paid.add(result);
                UnityProxy.offPayResult(this);
            }
            public void OnIntResult(int result) { }
            public void OnStringResult(String result) { }
            public void OnVoidResult() { }
        };
    }

    @Test
    public void payMethodDialogAnswersTheChoice() throws Exception {
        startWithProducts();
        MainActivity.JS_RECEIVED.clear();
        // An unknown product gets method -1 at once, with no dialog.
        JavaScriptProxy.showPayMethod("pay", "{\"product\":\"gem_unknown\"}");
        assertEquals("gt.native.invokeCallback('pay',true,'{\"method\":-1}')", MainActivity.JS_RECEIVED.get(0));

        JavaScriptProxy.showPayMethod("pay", GEM);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("60钻石", ((TextView) dialog.findViewById(R.id.description)).getText().toString());
        assertEquals("￥6.00", ((TextView) dialog.findViewById(R.id.price)).getText().toString());
        // Dismissed without a choice; chosen() clears the received scripts before opening its own
        // dialog, so nothing from this dismissal is counted.
        dialog.dismiss();
        String wechat = "gt.native.invokeCallback('pay',true,'{\"method\":2}')";
        assertEquals(wechat, chosen(R.id.button_wechat_pay));
        // The WeChat and Alipay buttons both answer method 2, and the close button answers -2.
        assertEquals(wechat, chosen(R.id.button_alipay));
        assertEquals("gt.native.invokeCallback('pay',true,'{\"method\":-2}')", chosen(R.id.button_close));
    }

    @Test
    public void unityOrderPaysWithWeChatAndThePayResultReachesItsListeners() throws Exception {
        startWithProducts();
        List<Object> paid = new ArrayList<>();
        UnityProxy.onPayResult(payOnce(paid));
        UnityProxy.onPayResult(payOnce(paid));

        // With an empty stored app id the server refuses the order with 401, which the toast
        // shows, and the dialog stays open for another try.
        JavaScriptProxy.setStorage("INTERNAL_STORAGE_APPID", "");
        UnityProxy.requestPay(GEM);
        Dialog refused = ShadowDialog.getLatestDialog();
        refused.findViewById(R.id.button_wechat_pay).performClick();
        GameHost.idleUntil(() -> "生成订单失败(401)".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(refused.isShowing());
        refused.dismiss();

        JavaScriptProxy.setStorage("INTERNAL_STORAGE_APPID", ExampleApplication.APP_ID);
        UnityProxy.requestPay(GEM);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_wechat_pay).performClick();
        GameHost.idleUntil(() -> !dialog.isShowing());
        // The PayReq sent to WeChat must carry the prepay id and sign from the order parameters
        // the server returned.
        JSONObject order = new JSONObject(IAPManager.getRecentOrderInfo().getString("params"));
        PayReq pay = (PayReq) WeChatPlayer.SENT.get(0);
        assertEquals(order.getString("prepayid"), pay.prepayId);
        assertEquals(order.getString("sign"), pay.sign);

        PayResp done = new PayResp();
        // One PayResp reaches both listeners once each, and both unregister, so a second response
        // adds nothing.
        WeChatPlayer.answer(done);
        assertEquals(Arrays.<Object>asList(true, true), paid);
        WeChatPlayer.answer(done);
        assertEquals(2, paid.size());
    }

    @Test
    public void requestPayGoesByChannelOrToTheOnlyAdapter() throws Exception {
        startWithProducts();
        // With only the WeChat adapter registered, the order goes to it and yields a PayReq with
        // this prepayid.
        IAPManager.requestPay("{\"appid\":\"a\",\"partnerid\":\"p\",\"prepayid\":\"only\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}");
        assertEquals("only", ((PayReq) WeChatPlayer.SENT.get(0)).prepayId);

        List<String> channelPays = new ArrayList<>();
        IAPAdapter channelPay = new IAPAdapter() {
            @Override
            public void requestPay(String params) {
                channelPays.add(params);
            }
        };
        channelPay.PayMethod = IAPMethod.XiaoQi;
        IAPManager.registAdapter(channelPay);
        // With two adapters and no channel matching one, this order goes to neither; once channel
        // XiaoQi is stored, the order goes to the adapter whose PayMethod is XiaoQi, and WeChat
        // gets nothing more.
        IAPManager.requestPay("two adapters");
        JavaScriptProxy.setStorage("INTERNAL_DISTRIBUTION_CHANNEL", "XiaoQi");
        IAPManager.requestPay("channel order");
        assertEquals(1, WeChatPlayer.SENT.size());
        assertEquals(1, channelPays.size());
        assertEquals("channel order", channelPays.get(0));
    }
}
