/*
 * One entry of the server product list, parsed by Gson and stored by productId.
 */
package com.velvabex.gametools.iap;

public class IAPProductInfomation
{

    public long price;
    public String productDesc;
    public String productId;
    public String productName;

}
