/*
 * Purchase request parsed by Gson; IAPManager overwrites price with the server's price.
 */
package com.velvabex.gametools.iap;

import com.google.gson.JsonObject;

public class IAPPayOptions
{

    public int amount;
    public String description;
    public JsonObject extra;
    public long price;
    public String product;

}
