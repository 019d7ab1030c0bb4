/*
 * Adds to the game's purchase the values an order needs beyond it: product description, currency
 * and exchange rate, the role's balance, vip, level and party, and the company and app names.
 * validate reads only inherited getters. The added fields are plain holders and are never checked.
 */
package com.brimemex.onesdk.onesdkcore.openonesdk;

import android.text.TextUtils;

import com.brimemex.onesdk.onesdkcore.util.exception.ParamException;

/**
 * A OneSDK order: the purchase with the role's and app's values that OneSDKCoreManager adds.
 */
public class OneSDKOrderParams extends OneSDKPurchaseInfo {
    private String productDesc;
    /**
     * An int that stays 0 until set. validate does not look at it.
     */
    private int exchangeRate;
    private String currencyName;
    private String balance;
    private String vip;
    private String lv;
    private String partyName;
    private String company;
    private String appName;

    /**
     * Throws ParamException when the order lacks a product, a positive price or a positive count.
     */
    public void validate() {
        // TextUtils.isEmpty treats null and the empty string alike, so a purchase built without
        // setProductId or setProductName fails here.
        if (TextUtils.isEmpty(getProductId()) || TextUtils.isEmpty(getProductName())) {
            throw new ParamException("productId or productName is empty");
        }
        // Both are ints that start at 0, so an unset price or count fails. For example, price 600
        // with count 0 still throws.
        if (getPrice() <= 0 || getCount() <= 0) {
            throw new ParamException("price or count is not positive");
        }
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public int getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(int exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public String getLv() {
        return lv;
    }

    public void setLv(String lv) {
        this.lv = lv;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
