/*
 * Base class for payment adapters: PayMethod is the key IAPManager registers each one under, and
 * requestPay receives the server's order params.
 */
package com.velvabex.gametools.iap;

import org.json.JSONObject;

public abstract class IAPAdapter
{

    public int PayMethod;

    public IAPAdapter()
    {
    }

    public JSONObject getExtraInfo()
    {
        return new JSONObject();
    }

    public abstract void requestPay(String params);
}
