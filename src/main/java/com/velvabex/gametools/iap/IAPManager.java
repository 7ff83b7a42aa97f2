package com.velvabex.gametools.iap;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velvabex.gametools.GTCore;
import com.velvabex.gametools.R;
import com.velvabex.gametools.extra.BoolCallback;
import com.velvabex.gametools.extra.OperationCallback;
import com.velvabex.gametools.storage.GTStorage;
import com.velvabex.gametools.uitls.HTTPUtils;
import com.velvabex.gametools.uitls.Logger;
import com.velvabex.gametools.uitls.UIUtils;
import com.velvabex.gametools.uitls.Utils;
import com.velvabex.gametools.user.GTUser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry point for in-app purchase: product list loading, pay method choice, order placement
 * and dispatch of pay results to listeners.
 */
public final class IAPManager
{
    interface PlaceOrderCallback
    {

        public abstract void onResult(boolean flag);
    }


    private static final String PlaceOrderUrlDebug = "https://game.example:8502/default/product/createOrder";
    private static final String PlaceOrderUrl = "https://game.example/default/product/createOrder";
    private static final String TAG = "IAPManager";
    /**
     * Maps PayMethod to adapter; registAdapter replaces any earlier adapter with the same
     * PayMethod.
     */
    private static final Map ADAPTERS = new HashMap();
    /**
     * Holds the same keys as ADAPTERS; the dialogs check this set, not ADAPTERS, to decide which
     * buttons work.
     */
    private static final Set AvailableMethos = new HashSet();
    private static boolean DEBUG = false;
    /**
     * Filled only by a successful queryProductInfo; until then both showPayMethodChoose overloads
     * report the product as missing.
     */
    private static final Map PRODUCT_INFOS = new HashMap();
    private static final Set PayResultCallbacks = new HashSet();
    /**
     * Null until the first order succeeds; afterwards replaced by each new order's data object.
     */
    private static JSONObject RecentOrderInfo;

    public static void enableDebugServer()
    {
        DEBUG = true;
    }

    public static JSONObject getRecentOrderInfo()
    {
        return RecentOrderInfo;
    }

    /**
     * Only starts the product query; it retries every 3 seconds on failure and never gives up, so
     * products may arrive late.
     */
    public static void init()
    {
        queryProductInfo();
    }

    public static void listenOnPayResult(BoolCallback boolcallback)
    {
        PayResultCallbacks.add(boolcallback);
    }

    /**
     * Callbacks always run on the main activity's UI thread whatever thread reports the result; a
     * failure also shows message as a toast.
     */
    public static void onPayResult(final int method, final boolean success, final String message)
    {
        GTCore.getInstance().getMainActivityManager().getMainActivity().runOnUiThread(new Runnable() {

            public void run()
            {
                if (success)
                {
                    BoolCallback boolcallback;
                    for (Iterator iterator1 = new HashSet(IAPManager.PayResultCallbacks).iterator(); iterator1.hasNext(); boolcallback.onResult(true))
                    {
                        boolcallback = (BoolCallback)iterator1.next();
                    }

                } else
                {
                    UIUtils.showToast(message);
                    BoolCallback boolcallback1;
                    for (Iterator iterator = new HashSet(IAPManager.PayResultCallbacks).iterator(); iterator.hasNext(); boolcallback1.onResult(false))
                    {
                        boolcallback1 = (BoolCallback)iterator.next();
                    }

                }
            }

        });
    }

    /**
     * Throws NullPointerException if no adapter is registered for the method; the log line records
     * whether one exists.
     */
    public static void payWithMethod(String s, int i)
    {
        Object aobj[] = new Object[2];
        aobj[0] = Integer.valueOf(i);
        aobj[1] = Boolean.valueOf(ADAPTERS.containsKey(Integer.valueOf(i)));
        Logger.d("IAPManager", "pay with method:%d %s", aobj);
        ((IAPAdapter)ADAPTERS.get(Integer.valueOf(i))).requestPay(s);
    }

    /**
     * The adapter for method must be registered before the server replies, or the lookup in
     * onSuccess fails and the order is reported as failed.
     */
    private static void placeOrderAndPay(final IAPPayOptions options, final int method, final PlaceOrderCallback callback)
    {
        try
        {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("openid", GTUser.OpenID);
            jsonobject.put("productId", options.product);
            jsonobject.put("productNum", options.amount);
            jsonobject.put("paymentMode", method);
            // extra is copied through its JSON text into an org.json object so it nests instead of
            // being stored as a string.
            if (options.extra != null)
            {
                jsonobject.put("extra", new JSONObject(options.extra.toString()));
            }
            Logger.d("IAPManager", "\u4E0B\u5355\u53C2\u6570: %s", new Object[] {
                Utils.toJson(jsonobject)
            });
            UIUtils.showLoading("\u751F\u6210\u8BA2\u5355...");
            com.velvabex.gametools.uitls.HTTPUtils.HttpListener httplistener = new com.velvabex.gametools.uitls.HTTPUtils.HttpListener() {

                public void onFail(JSONObject jsonobject1)
                {
                    Logger.d("IAPManager", "\u4E0B\u5355\u5931\u8D25:%s", new Object[] {
                        jsonobject1.toString()
                    });
                    UIUtils.hideLoading();
                    UIUtils.showToast("\u751F\u6210\u8BA2\u5355\u5931\u8D25");
                    callback.onResult(false);
                }

                public void onSuccess(JSONObject jsonobject1)
                {
                    try
                    {
                        // A missing "code" or "orderId" throws as well, so every malformed reply
                        // takes the failure path.
                        if (jsonobject1.getInt("code") != 0)
                        {
                            throw new Exception("code!=0");
                        }
                        JSONObject jsonobject2;
                        jsonobject2 = jsonobject1.getJSONObject("data");
                        jsonobject2.getString("orderId");
                        // The stored object is the server's data plus client fields; productName
                        // is set to the product id, not a display name.
                        RecentOrderInfo = jsonobject2;
                        RecentOrderInfo.put("price", options.price);
                        RecentOrderInfo.put("productId", options.product);
                        RecentOrderInfo.put("productName", options.product);
                        RecentOrderInfo.put("productDesc", "");
                        ((IAPAdapter)ADAPTERS.get(Integer.valueOf(method))).requestPay(jsonobject2.getString("params"));
                        callback.onResult(true);
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace(System.out);
                        Logger.d("IAPManager", "\u4E0B\u5355\u5931\u8D25:%s", new Object[] {
                            jsonobject1.toString()
                        });
                        // Shows the server code in the toast, or 999 when the reply has no
                        // readable code.
                        int i;
                        try
                        {
                            i = jsonobject1.getInt("code");
                        }
                        catch (JSONException jsonexception)
                        {
                            exception.printStackTrace(System.out);
                            i = 999;
                        }
                        UIUtils.showToast(String.format(Locale.CHINA, "\u751F\u6210\u8BA2\u5355\u5931\u8D25(%d)", new Object[] {
                            Integer.valueOf(i)
                        }));
                        callback.onResult(false);
                        return;
                    }
                    finally
                    {
                        // Runs on both paths, so the loading indicator is hidden after success or
                        // failure.
                        UIUtils.hideLoading();
                    }
                }

            };
            String s1;
            // DEBUG only picks the createOrder host; the product list below always uses the normal
            // host.
            if (DEBUG)
            {
                s1 = "https://game.example:8502/default/product/createOrder";
            } else
            {
                s1 = "https://game.example/default/product/createOrder";
            }
            HTTPUtils.httpPostWithAppid(s1, jsonobject, httplistener);
        }
        catch (JSONException jsonexception1)
        {
            jsonexception1.printStackTrace(System.out);
            return;
        }
    }

    public static void queryProductInfo()
    {
        // Entries are added or overwritten by productId, never removed, so a repeated query keeps
        // products the server dropped.
        com.velvabex.gametools.uitls.HTTPUtils.HttpListener httplistener = new com.velvabex.gametools.uitls.HTTPUtils.HttpListener() {

            public void onFail(JSONObject jsonobject)
            {
                Logger.d("IAPManager", "\u83B7\u53D6\u5546\u54C1\u4FE1\u606F\u5931\u8D25:%s", new Object[] {
                    jsonobject.toString()
                });
                // retry after 3 seconds
                (new Handler(Looper.getMainLooper())).postDelayed(new TimerTask() {

                    public void run()
                    {
                        queryProductInfo();
                    }

                }, 3000L);
            }

            public void onSuccess(JSONObject jsonobject)
            {
                try
                {
                    if (jsonobject.getInt("code") != 0)
                    {
                        throw new Exception("\u83B7\u53D6\u5546\u54C1\u4FE1\u606F\u5931\u8D25");
                    }
                    JSONArray jsonarray = jsonobject.getJSONArray("data");
                    for (int i = 0; i < jsonarray.length(); i++)
                    {
                        IAPProductInfomation iapproductinfomation = (IAPProductInfomation)Utils.gson().fromJson(jsonarray.get(i).toString(), IAPProductInfomation.class);
                        PRODUCT_INFOS.put(iapproductinfomation.productId, iapproductinfomation);
                    }
                }
                catch (Exception exception)
                {
                    exception.printStackTrace(System.out);
                    Logger.d("IAPManager", "\u83B7\u53D6\u5546\u54C1\u4FE1\u606F\u5931\u8D25:%s", new Object[0]);
                    // retry after 3 seconds
                    (new Handler(Looper.getMainLooper())).postDelayed(new TimerTask() {

                        public void run()
                        {
                            queryProductInfo();
                        }

                    }, 3000L);
                    return;
                }
            }

        };
        HTTPUtils.httpPostWithAppid("https://game.example/default/product/getProductList", new JSONObject(), httplistener);
    }

    /**
     * Call before any pay request; adapters registered later are not offered by dialogs already
     * open.
     */
    public static void registAdapter(IAPAdapter iapadapter)
    {
        ADAPTERS.put(Integer.valueOf(iapadapter.PayMethod), iapadapter);
        AvailableMethos.add(Integer.valueOf(iapadapter.PayMethod));
    }

    public static void requestOrderAndPay(String s)
    {
        showPayMethodChoose(s);
    }

    /**
     * A known distribution channel forces its fixed method; otherwise the request goes through
     * only if exactly one adapter is registered, and with none or several it is only logged.
     */
    public static void requestPay(String s)
    {
        String s1 = GTStorage.getStorage("INTERNAL_DISTRIBUTION_CHANNEL", "");
        switch (s1)
        {
        case "XiaoQi":
            ((IAPAdapter)ADAPTERS.get(Integer.valueOf(150))).requestPay(s);
            return;

        case "ByteDanceXiaoShouBing":
            ((IAPAdapter)ADAPTERS.get(Integer.valueOf(41))).requestPay(s);
            return;

        case "AiQu":
            ((IAPAdapter)ADAPTERS.get(Integer.valueOf(160))).requestPay(s);
            return;

        case "YiYuanGou":
            ((IAPAdapter)ADAPTERS.get(Integer.valueOf(170))).requestPay(s);
            return;

        default:
            if (ADAPTERS.size() == 1)
            {
                IAPAdapter iapadapter;
                for (Iterator iterator = ADAPTERS.values().iterator(); iterator.hasNext(); iapadapter.requestPay(s))
                {
                    iapadapter = (IAPAdapter)iterator.next();
                }

            } else
            {
                Logger.d("IAPManager", "\u4E0D\u652F\u6301\u7684\u652F\u4ED8\u65B9\u5F0F", new Object[0]);
            }
            return;
        }
    }

    /**
     * Reports the user's choice through callback instead of placing an order: method 2 or 10 when
     * chosen, 0 when unsupported, -1 when the product is unknown and -2 when closed. onResult is
     * always called with true, so callers must read "method".
     */
    public static void showPayMethodChoose(final String options, final OperationCallback callback)
    {
        final Activity mainActivity = GTCore.getInstance().getMainActivityManager().getMainActivity();
        Logger.d("IAPManager", "\u4E0B\u5355\u53C2\u6570: %s", new Object[] {
            options
        });
        // Assumes options parses to a non-null object with a product id present in PRODUCT_INFOS.
        final IAPPayOptions options1 = (IAPPayOptions)Utils.gson().fromJson(options, IAPPayOptions.class);
        final IAPProductInfomation pInfo = (IAPProductInfomation)PRODUCT_INFOS.get(options1.product);
        if (pInfo != null)
        {
            mainActivity.runOnUiThread(new Runnable() {

                public void run()
                {
                    View view;
                    View alipayView;
                    // Price always comes from the server product list, overriding any price in the
                    // request.
                    options1.price = pInfo.price;
                    final Dialog d = new Dialog(mainActivity, R.style.custom_dialog);
                    d.setContentView(R.layout.dialog_paymethod);
                    d.setCancelable(false);
                    d.setCanceledOnTouchOutside(false);
                    d.show();
                    d.findViewById(R.id.button_close).setOnClickListener(new android.view.View.OnClickListener() {

                        public void onClick(View view1)
                        {
                            d.dismiss();
                            JSONObject jsonobject1 = new JSONObject();
                            try
                            {
                                jsonobject1.put("method", -2);
                            }
                            catch (JSONException jsonexception)
                            {
                                jsonexception.printStackTrace(System.out);
                            }
                            callback.onResult(true, jsonobject1);
                        }

                    });
                    ((TextView)d.findViewById(R.id.description)).setText(pInfo.productName);
                    ((TextView)d.findViewById(R.id.price)).setText(String.format(Locale.CHINA, "\uFFE5%.2f", new Object[] {
                        Float.valueOf((float)pInfo.price / 100F)
                    }));
                    view = d.findViewById(R.id.button_wechat_pay);
                    alipayView = d.findViewById(R.id.button_alipay);
                    view.setOnClickListener(new android.view.View.OnClickListener() {

                        public void onClick(View view1)
                        {
                            if (IAPManager.AvailableMethos.contains(Integer.valueOf(2)))
                            {
                                JSONObject jsonobject1 = new JSONObject();
                                try
                                {
                                    jsonobject1.put("method", 2);
                                }
                                catch (JSONException jsonexception)
                                {
                                    jsonexception.printStackTrace(System.out);
                                }
                                callback.onResult(true, jsonobject1);
                            } else
                            {
                                JSONObject jsonobject2 = new JSONObject();
                                try
                                {
                                    jsonobject2.put("method", 0);
                                }
                                catch (JSONException jsonexception1)
                                {
                                    jsonexception1.printStackTrace(System.out);
                                }
                                callback.onResult(true, jsonobject2);
                                UIUtils.showToast("\u6682\u4E0D\u652F\u6301");
                            }
                            d.dismiss();
                        }

                    });
                    // The Alipay button falls back to WeChat (2) when Alipay (10) is not
                    // registered.
                    alipayView.setOnClickListener(new android.view.View.OnClickListener() {

                        public void onClick(View view1)
                        {
                            if (IAPManager.AvailableMethos.contains(Integer.valueOf(10)))
                            {
                                JSONObject jsonobject1 = new JSONObject();
                                try
                                {
                                    jsonobject1.put("method", 10);
                                }
                                catch (JSONException jsonexception)
                                {
                                    jsonexception.printStackTrace(System.out);
                                }
                                callback.onResult(true, jsonobject1);
                            } else
                            if (IAPManager.AvailableMethos.contains(Integer.valueOf(2)))
                            {
                                JSONObject jsonobject2 = new JSONObject();
                                try
                                {
                                    jsonobject2.put("method", 2);
                                }
                                catch (JSONException jsonexception1)
                                {
                                    jsonexception1.printStackTrace(System.out);
                                }
                                callback.onResult(true, jsonobject2);
                            } else
                            {
                                JSONObject jsonobject3 = new JSONObject();
                                try
                                {
                                    jsonobject3.put("method", 0);
                                }
                                catch (JSONException jsonexception2)
                                {
                                    jsonexception2.printStackTrace(System.out);
                                }
                                callback.onResult(true, jsonobject3);
                                UIUtils.showToast("\u6682\u4E0D\u652F\u6301");
                            }
                            d.dismiss();
                        }

                    });
                }

            });
            return;
        } else
        {
            JSONObject jsonobject = new JSONObject();
            try
            {
                jsonobject.put("method", -1);
            }
            catch (JSONException jsonexception)
            {
                jsonexception.printStackTrace(System.out);
            }
            callback.onResult(true, jsonobject);
            UIUtils.showToast("\u672A\u67E5\u8BE2\u5230\u5546\u54C1\u4FE1\u606F\uff0C\u7A0D\u540E\u91CD\u8BD5");
            return;
        }
    }

    public static void stopListenOnPayResult(BoolCallback boolcallback)
    {
        PayResultCallbacks.remove(boolcallback);
    }

    /**
     * Places the order itself; the dialog stays open after a failed order so the user can retry,
     * and closes only on success.
     */
    public static void showPayMethodChoose(String s)
    {
        final Activity mainActivity = GTCore.getInstance().getMainActivityManager().getMainActivity();
        Logger.d("IAPManager", "\u4E0B\u5355\u53C2\u6570: %s", new Object[] {
            s
        });
        final IAPPayOptions options = (IAPPayOptions)Utils.gson().fromJson(s, IAPPayOptions.class);
        final IAPProductInfomation pInfo = (IAPProductInfomation)PRODUCT_INFOS.get(options.product);
        if (pInfo != null)
        {
            mainActivity.runOnUiThread(new Runnable() {

                public void run()
                {
                    View view;
                    options.price = pInfo.price;
                    final Dialog dialog = new Dialog(mainActivity, R.style.custom_dialog);
                    dialog.setContentView(R.layout.dialog_paymethod);
                    // Not cancelable by back or outside touch; only the close button or a
                    // successful order dismisses it.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    dialog.findViewById(R.id.button_close).setOnClickListener(new android.view.View.OnClickListener() {

                        public void onClick(View view1)
                        {
                            dialog.dismiss();
                        }

                    });
                    ((TextView)dialog.findViewById(R.id.description)).setText(pInfo.productName);
                    ((TextView)dialog.findViewById(R.id.price)).setText(String.format(Locale.CHINA, "\uFFE5%.2f", new Object[] {
                        Float.valueOf((float)pInfo.price / 100F)
                    }));
                    view = dialog.findViewById(R.id.button_wechat_pay);
                    View button = dialog.findViewById(R.id.button_alipay);
                    view.setOnClickListener(new android.view.View.OnClickListener() {

                        public void onClick(View view1)
                        {
                            if (IAPManager.AvailableMethos.contains(Integer.valueOf(2)))
                            {
                                IAPManager.placeOrderAndPay(options, 2, new PlaceOrderCallback() {

                                    public void onResult(boolean flag)
                                    {
                                        if (flag)
                                        {
                                            // Posted to the UI thread because the HTTP listener
                                            // may call back off the main thread.
                                            mainActivity.runOnUiThread(new Runnable() {

                                                public void run()
                                                {
                                                    dialog.dismiss();
                                                }

                                            });
                                        }
                                    }

                                });
                            } else
                            {
                                UIUtils.showToast("\u6682\u4E0D\u652F\u6301");
                            }
                        }

                    });
                    // Same fallback as the other overload: Alipay first, then WeChat, else a
                    // toast.
                    button.setOnClickListener(new android.view.View.OnClickListener() {

                        public void onClick(View view1)
                        {
                            if (IAPManager.AvailableMethos.contains(Integer.valueOf(10)))
                            {
                                IAPManager.placeOrderAndPay(options, 10, new PlaceOrderCallback() {

                                    public void onResult(boolean flag)
                                    {
                                        if (flag)
                                        {
                                            mainActivity.runOnUiThread(new Runnable() {

                                                public void run()
                                                {
                                                    dialog.dismiss();
                                                }

                                            });
                                        }
                                    }

                                });
                            } else
                            if (IAPManager.AvailableMethos.contains(Integer.valueOf(2)))
                            {
                                IAPManager.placeOrderAndPay(options, 2, new PlaceOrderCallback() {

                                    public void onResult(boolean flag)
                                    {
                                        if (flag)
                                        {
                                            mainActivity.runOnUiThread(new Runnable() {

                                                public void run()
                                                {
                                                    dialog.dismiss();
                                                }

                                            });
                                        }
                                    }

                                });
                            } else
                            {
                                UIUtils.showToast("\u6682\u4E0D\u652F\u6301");
                            }
                        }

                    });
                }

            });
            return;
        } else
        {
            UIUtils.showToast("\u672A\u67E5\u8BE2\u5230\u5546\u54C1\u4FE1\u606F\uff0C\u7A0D\u540E\u91CD\u8BD5");
            return;
        }
    }

}
