/*
 * Routes in-app purchases: it loads product prices from a server list, shows a payment-method
 * dialog, creates an order on the server and hands the returned params to the IAPAdapter
 * registered under the chosen method code. All state is static: registAdapter fills ADAPTERS and
 * AvailableMethods, PRODUCT_INFOS fills asynchronously after init or queryProductInfo, and
 * RecentOrderInfo keeps the data of the last order the server accepted. A purchase gets a dialog
 * only once PRODUCT_INFOS holds its product, so queryProductInfo must have succeeded first. In the
 * ordering dialog each button calls placeOrderAndPay, whose success path calls the adapter's
 * requestPay. onPayResult passes an outcome to every listener added through listenOnPayResult, on
 * the UI thread.
 */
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IAPManager
{
    /**
     * Used by placeOrderAndPay to tell the dialog whether the order was created and handed to the
     * adapter; only true makes the dialog close.
     */
    interface PlaceOrderCallback
    {

        void onResult(boolean flag);
    }


    /**
     * Debug order endpoint; placeOrderAndPay picks it instead of the release one only after
     * enableDebugServer.
     */
    private static final String PlaceOrderUrlDebug = "https://game.example:8502/default/product/createOrder";
    private static final String PlaceOrderUrl = "https://game.example/default/product/createOrder";
    private static final String TAG = "IAPManager";
    /**
     * Maps a PayMethod code to its adapter; registering a second adapter with the same code
     * replaces the first.
     */
    private static final Map<Integer, IAPAdapter> ADAPTERS = new HashMap<>();
    /**
     * Codes the dialog buttons check before acting; registAdapter adds to this set and ADAPTERS
     * together, so the two hold the same codes.
     */
    private static final Set<Integer> AvailableMethods = new HashSet<>();
    private static boolean DEBUG = false;
    /**
     * Server product list keyed by productId; a product missing here makes both
     * showPayMethodChoose overloads stop before building a dialog.
     */
    private static final Map<String, IAPProductInfomation> PRODUCT_INFOS = new HashMap<>();
    /**
     * Listeners for onPayResult; because this is a set, adding the same callback twice keeps a
     * single entry.
     */
    private static final Set<BoolCallback> PayResultCallbacks = new HashSet<>();
    /**
     * Null until the first order the server accepts; then it is the server's data object with
     * price and product fields added by placeOrderAndPay.
     */
    private static JSONObject RecentOrderInfo;

    /**
     * Only placeOrderAndPay reads this flag; queryProductInfo always posts to the release product
     * list endpoint.
     */
    public static void enableDebugServer()
    {
        DEBUG = true;
    }

    public static JSONObject getRecentOrderInfo()
    {
        return RecentOrderInfo;
    }

    /**
     * Starts the product list fetch; a purchase requested before that fetch succeeds finds no
     * product info.
     */
    public static void init()
    {
        queryProductInfo();
    }

    public static void listenOnPayResult(BoolCallback callback)
    {
        PayResultCallbacks.add(callback);
    }

    /**
     * Switches to the main activity's UI thread before notifying, so listeners and the failure
     * toast run there. On failure the message is shown as a toast first, then every listener gets
     * false; on success every listener gets true.
     */
    public static void onPayResult(final int method, final boolean success, final String message)
    {
        GTCore.getInstance().getMainActivityManager().getMainActivity().runOnUiThread(new Runnable() {

            public void run()
            {
                if (success)
                {
                    // Iterating over a copy lets a listener call listenOnPayResult or
                    // stopListenOnPayResult from inside onResult without breaking the loop.
                    for (BoolCallback callback : new HashSet<>(PayResultCallbacks))
                    {
                        callback.onResult(true);
                    }

                } else
                {
                    UIUtils.showToast(message);
                    for (BoolCallback callback : new HashSet<>(PayResultCallbacks))
                    {
                        callback.onResult(false);
                    }

                }
            }

        });
    }

    /**
     * Skips both the dialog and the server order step: params go straight to the adapter
     * registered for method. The log line records whether such an adapter is registered.
     */
    public static void payWithMethod(String params, int method)
    {
        Logger.d(TAG, "pay with method:%d %s", method, ADAPTERS.containsKey(method));
        ADAPTERS.get(method).requestPay(params);
    }

    /**
     * Builds the order JSON from options, the user's OpenID and method, then posts it while a
     * loading indicator is shown. A reply with code 0 and both orderId and params present is
     * stored as RecentOrderInfo, and its params string goes to the adapter before the callback
     * gets true. A transport failure, a non-zero code or a missing field makes the callback get
     * false, with a toast.
     */
    private static void placeOrderAndPay(final IAPPayOptions options, final int method, final PlaceOrderCallback callback)
    {
        try
        {
            JSONObject order = new JSONObject();
            order.put("openid", GTUser.OpenID);
            order.put("productId", options.product);
            order.put("productNum", options.amount);
            order.put("paymentMode", method);
            if (options.extra != null)
            {
                // Re-parses the Gson JsonObject's text into an org.json JSONObject, because the
                // two libraries' object types cannot be nested in each other.
                order.put("extra", new JSONObject(options.extra.toString()));
            }
            Logger.d(TAG, "\u4E0B\u5355\u53C2\u6570: %s", Utils.toJson(order));
            UIUtils.showLoading("\u751F\u6210\u8BA2\u5355...");
            // The loading indicator is hidden on every path of this listener: onFail hides it
            // directly, and onSuccess hides it in its finally block.
            HTTPUtils.HttpListener listener = new HTTPUtils.HttpListener() {

                public void onFail(JSONObject response)
                {
                    Logger.d(TAG, "\u4E0B\u5355\u5931\u8D25:%s", response.toString());
                    UIUtils.hideLoading();
                    UIUtils.showToast("\u751F\u6210\u8BA2\u5355\u5931\u8D25");
                    callback.onResult(false);
                }

                public void onSuccess(JSONObject response)
                {
                    try
                    {
                        // Throws on a non-zero code so that the catch below handles it the same
                        // way as a malformed reply.
                        if (response.getInt("code") != 0)
                        {
                            throw new Exception("code!=0");
                        }
                        JSONObject data = response.getJSONObject("data");
                        // The value is read only to prove the field exists; a missing orderId
                        // throws into the catch before RecentOrderInfo is touched.
                        data.getString("orderId");
                        // RecentOrderInfo and data are the same object, so the puts below change
                        // data as well. They run before requestPay, so getRecentOrderInfo already
                        // holds them while the adapter is paying.
                        RecentOrderInfo = data;
                        RecentOrderInfo.put("price", options.price);
                        RecentOrderInfo.put("productId", options.product);
                        RecentOrderInfo.put("productName", options.product);
                        RecentOrderInfo.put("productDesc", "");
                        // The callback's true comes after requestPay returns and means the request
                        // was handed off, not that the payment finished.
                        ADAPTERS.get(method).requestPay(data.getString("params"));
                        callback.onResult(true);
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace(System.out);
                        Logger.d(TAG, "\u4E0B\u5355\u5931\u8D25:%s", response.toString());
                        // Puts the server's code in the toast, so a reply with code 3 produces a
                        // toast ending in (3); when code cannot be read, 999 is shown instead.
                        int code;
                        try
                        {
                            code = response.getInt("code");
                        }
                        catch (JSONException jsonexception)
                        {
                            exception.printStackTrace(System.out);
                            code = 999;
                        }
                        UIUtils.showToast(String.format(Locale.CHINA, "\u751F\u6210\u8BA2\u5355\u5931\u8D25(%d)", code));
                        callback.onResult(false);
                        return;
                    }
                    finally
                    {
                        // Runs after the catch's return as well, so loading is hidden whether the
                        // reply is accepted or not.
                        UIUtils.hideLoading();
                    }
                }

            };
            // DEBUG is read at call time, so enableDebugServer affects every order placed after it
            // is called.
            HTTPUtils.httpPostWithAppid(DEBUG ? PlaceOrderUrlDebug : PlaceOrderUrl, order, listener);
        }
        catch (JSONException jsonexception1)
        {
            jsonexception1.printStackTrace(System.out);
            return;
        }
    }

    /**
     * Fetches the full product list and stores each entry in PRODUCT_INFOS under its productId. A
     * transport failure, a non-zero code or a parse error each schedules another call 3 seconds
     * later on the main looper, so it keeps retrying until one reply parses completely.
     */
    public static void queryProductInfo()
    {
        HTTPUtils.HttpListener listener = new HTTPUtils.HttpListener() {

            public void onFail(JSONObject response)
            {
                Logger.d(TAG, "\u83B7\u53D6\u5546\u54C1\u4FE1\u606F\u5931\u8D25:%s", response.toString());
                // retry after 3 seconds
                (new Handler(Looper.getMainLooper())).postDelayed(new TimerTask() {

                    public void run()
                    {
                        queryProductInfo();
                    }

                }, 3000L);
            }

            public void onSuccess(JSONObject response)
            {
                try
                {
                    if (response.getInt("code") != 0)
                    {
                        throw new Exception("\u83B7\u53D6\u5546\u54C1\u4FE1\u606F\u5931\u8D25");
                    }
                    JSONArray products = response.getJSONArray("data");
                    for (int i = 0; i < products.length(); i++)
                    {
                        // Each array element is parsed with Gson. An entry with an already-stored
                        // productId overwrites the old one, and entries parsed before an exception
                        // stay in the map.
                        IAPProductInfomation product = Utils.gson().fromJson(products.get(i).toString(), IAPProductInfomation.class);
                        PRODUCT_INFOS.put(product.productId, product);
                    }
                }
                catch (Exception exception)
                {
                    exception.printStackTrace(System.out);
                    Logger.d(TAG, "\u83B7\u53D6\u5546\u54C1\u4FE1\u606F\u5931\u8D25:%s");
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
        HTTPUtils.httpPostWithAppid("https://game.example/default/product/getProductList", new JSONObject(), listener);
    }

    /**
     * PayMethod is read only here, so changing it after registration does not move the adapter to
     * another key.
     */
    public static void registAdapter(IAPAdapter adapter)
    {
        ADAPTERS.put(adapter.PayMethod, adapter);
        AvailableMethods.add(adapter.PayMethod);
    }

    /**
     * Shows the ordering dialog, with the same behaviour as the one-argument showPayMethodChoose.
     */
    public static void requestOrderAndPay(String options)
    {
        showPayMethodChoose(options);
    }

    /**
     * Picks an adapter from the stored INTERNAL_DISTRIBUTION_CHANNEL value rather than from a user
     * choice, with no dialog and no server order step. An unmatched channel, including the stored
     * default, pays only when exactly one adapter is registered; otherwise it just logs.
     */
    public static void requestPay(String params)
    {
        switch (GTStorage.getStorage("INTERNAL_DISTRIBUTION_CHANNEL", ""))
        {
        case "XiaoQi":
            ADAPTERS.get(IAPMethod.XiaoQi).requestPay(params);
            return;

        case "ByteDanceXiaoShouBing":
            ADAPTERS.get(IAPMethod.ByteDanceXiaoShouBing).requestPay(params);
            return;

        case "AiQu":
            ADAPTERS.get(IAPMethod.AiQu).requestPay(params);
            return;

        case "YiYuanGou":
            ADAPTERS.get(IAPMethod.YiYuanGou).requestPay(params);
            return;

        default:
            // With exactly one adapter the loop runs once, so that adapter gets params whatever
            // its code is; with none or several, nothing is requested.
            if (ADAPTERS.size() == 1)
            {
                for (IAPAdapter adapter : ADAPTERS.values())
                {
                    adapter.requestPay(params);
                }

            } else
            {
                Logger.d(TAG, "\u4E0D\u652F\u6301\u7684\u652F\u4ED8\u65B9\u5F0F");
            }
            return;
        }
    }

    /**
     * Shows the same dialog as the other overload but places no order; every outcome is reported
     * through callback as true plus a {"method": n} object. n is the chosen IAPMethod code, -2
     * when close is pressed, or 0 when the tapped button's method is not registered. When the
     * product is unknown, n is -1 and no dialog is built.
     */
    public static void showPayMethodChoose(final String options, final OperationCallback callback)
    {
        final Activity mainActivity = GTCore.getInstance().getMainActivityManager().getMainActivity();
        Logger.d(TAG, "\u4E0B\u5355\u53C2\u6570: %s", options);
        // options must be JSON for IAPPayOptions, and its product must match a productId already
        // loaded by queryProductInfo.
        final IAPPayOptions payOptions = Utils.gson().fromJson(options, IAPPayOptions.class);
        final IAPProductInfomation pInfo = PRODUCT_INFOS.get(payOptions.product);
        if (pInfo != null)
        {
            mainActivity.runOnUiThread(new Runnable() {

                public void run()
                {
                    // The server's price replaces any price the caller put in options.
                    payOptions.price = pInfo.price;
                    final Dialog dialog = new Dialog(mainActivity, R.style.custom_dialog);
                    dialog.setContentView(R.layout.dialog_paymethod);
                    // The dialog can only be left through its buttons, because the back key and
                    // touches outside it are ignored.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    dialog.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view)
                        {
                            dialog.dismiss();
                            JSONObject choice = new JSONObject();
                            try
                            {
                                // Close reports method -2 after dismissing, so the caller learns
                                // of the cancel.
                                choice.put("method", -2);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace(System.out);
                            }
                            callback.onResult(true, choice);
                        }

                    });
                    ((TextView)dialog.findViewById(R.id.description)).setText(pInfo.productName);
                    ((TextView)dialog.findViewById(R.id.price)).setText(String.format(Locale.CHINA, "\uFFE5%.2f", pInfo.price / 100F));
                    dialog.findViewById(R.id.button_wechat_pay).setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view)
                        {
                            if (AvailableMethods.contains(IAPMethod.WeChat))
                            {
                                JSONObject choice = new JSONObject();
                                try
                                {
                                    choice.put("method", IAPMethod.WeChat);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace(System.out);
                                }
                                callback.onResult(true, choice);
                            } else
                            {
                                // An unregistered method still reports true, with method 0, and
                                // then shows a toast.
                                JSONObject choice = new JSONObject();
                                try
                                {
                                    choice.put("method", 0);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace(System.out);
                                }
                                callback.onResult(true, choice);
                                UIUtils.showToast("\u6682\u4E0D\u652F\u6301");
                            }
                            // The dialog closes after every tap on this button, whether the method
                            // is registered or not.
                            dialog.dismiss();
                        }

                    });
                    // The Alipay button falls back to WeChat when Alipay is not registered.
                    dialog.findViewById(R.id.button_alipay).setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view)
                        {
                            // Checks in order of preference: IAPMethod.Alipay first, then
                            // IAPMethod.WeChat, and finally method 0 with a toast.
                            if (AvailableMethods.contains(IAPMethod.Alipay))
                            {
                                JSONObject choice = new JSONObject();
                                try
                                {
                                    choice.put("method", IAPMethod.Alipay);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace(System.out);
                                }
                                callback.onResult(true, choice);
                            } else
                            if (AvailableMethods.contains(IAPMethod.WeChat))
                            {
                                JSONObject choice = new JSONObject();
                                try
                                {
                                    choice.put("method", IAPMethod.WeChat);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace(System.out);
                                }
                                callback.onResult(true, choice);
                            } else
                            {
                                JSONObject choice = new JSONObject();
                                try
                                {
                                    choice.put("method", 0);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace(System.out);
                                }
                                callback.onResult(true, choice);
                                UIUtils.showToast("\u6682\u4E0D\u652F\u6301");
                            }
                            dialog.dismiss();
                        }

                    });
                }

            });
            return;
        } else
        {
            // For an unknown product the callback still receives true, with method -1, and the
            // toast asks the user to try again later.
            JSONObject choice = new JSONObject();
            try
            {
                choice.put("method", -1);
            }
            catch (JSONException e)
            {
                e.printStackTrace(System.out);
            }
            callback.onResult(true, choice);
            UIUtils.showToast("\u672A\u67E5\u8BE2\u5230\u5546\u54C1\u4FE1\u606F\uff0C\u7A0D\u540E\u91CD\u8BD5");
            return;
        }
    }

    /**
     * Removing a callback that was never added leaves the set unchanged.
     */
    public static void stopListenOnPayResult(BoolCallback callback)
    {
        PayResultCallbacks.remove(callback);
    }

    /**
     * Ordering variant: each payment button calls placeOrderAndPay itself, and the dialog stays
     * open until that call reports true, so after a failed order the user can tap again. Close
     * only dismisses the dialog and reports nothing. An unknown product gives a toast and no
     * dialog.
     */
    public static void showPayMethodChoose(String optionsJson)
    {
        final Activity mainActivity = GTCore.getInstance().getMainActivityManager().getMainActivity();
        Logger.d(TAG, "\u4E0B\u5355\u53C2\u6570: %s", optionsJson);
        final IAPPayOptions options = Utils.gson().fromJson(optionsJson, IAPPayOptions.class);
        final IAPProductInfomation pInfo = PRODUCT_INFOS.get(options.product);
        if (pInfo != null)
        {
            mainActivity.runOnUiThread(new Runnable() {

                public void run()
                {
                    // Takes the price from the server data; the dialog shows pInfo.price divided
                    // by 100 with two decimals, so 1999 is shown as 19.99.
                    options.price = pInfo.price;
                    final Dialog dialog = new Dialog(mainActivity, R.style.custom_dialog);
                    dialog.setContentView(R.layout.dialog_paymethod);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    dialog.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view)
                        {
                            // Only dismisses the dialog; no callback or listener is told about the
                            // cancel.
                            dialog.dismiss();
                        }

                    });
                    ((TextView)dialog.findViewById(R.id.description)).setText(pInfo.productName);
                    ((TextView)dialog.findViewById(R.id.price)).setText(String.format(Locale.CHINA, "\uFFE5%.2f", pInfo.price / 100F));
                    dialog.findViewById(R.id.button_wechat_pay).setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view)
                        {
                            if (AvailableMethods.contains(IAPMethod.WeChat))
                            {
                                // A false result leaves the dialog open, after placeOrderAndPay
                                // has already shown its failure toast.
                                placeOrderAndPay(options, IAPMethod.WeChat, new PlaceOrderCallback() {

                                    public void onResult(boolean flag)
                                    {
                                        if (flag)
                                        {
                                            // The dismiss is posted to the UI thread regardless of
                                            // which thread the HTTP listener calls back on.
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
                                // An unregistered method only shows a toast here, and the dialog
                                // stays open.
                                UIUtils.showToast("\u6682\u4E0D\u652F\u6301");
                            }
                        }

                    });
                    dialog.findViewById(R.id.button_alipay).setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view)
                        {
                            // Uses the same preference order as the callback variant:
                            // IAPMethod.Alipay, then IAPMethod.WeChat, then a toast only.
                            if (AvailableMethods.contains(IAPMethod.Alipay))
                            {
                                placeOrderAndPay(options, IAPMethod.Alipay, new PlaceOrderCallback() {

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
                            if (AvailableMethods.contains(IAPMethod.WeChat))
                            {
                                placeOrderAndPay(options, IAPMethod.WeChat, new PlaceOrderCallback() {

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
