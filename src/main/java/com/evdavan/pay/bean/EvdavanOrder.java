/*
 * Plain holder that implements the empty Order marker, so it can be passed where an Order is
 * expected. Numbers are ints and most identifiers are strings. Nothing here checks or converts
 * them.
 */
package com.evdavan.pay.bean;

import com.evdavan.pay.Order;

/**
 * The game's order handed to EvdavanPlatform.payment: price in hundredths, goods and the role's
 * area and server.
 */
public class EvdavanOrder implements Order {
    private String orderNo;
    /**
     * An int count of hundredths: 6.00 in the currency unit is held as 600. It starts at 0 when
     * unset.
     */
    private int price;
    private String description;
    /**
     * Held as given; this class computes no signature.
     */
    private String verifySign;
    /**
     * areaId and serverId are ints while goodId is a string, so callers convert as needed.
     */
    private int areaId;
    private String goodId;
    /**
     * The number of goods; it starts at 0 when unset.
     */
    private int goodNum;
    private String goodInfo;
    private int serverId;
    private String ext;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVerifySign() {
        return verifySign;
    }

    public void setVerifySign(String verifySign) {
        this.verifySign = verifySign;
    }

    public int getAreaId() {
        return areaId;
    }

    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    public String getGoodId() {
        return goodId;
    }

    public void setGoodId(String goodId) {
        this.goodId = goodId;
    }

    public int getGoodNum() {
        return goodNum;
    }

    public void setGoodNum(int goodNum) {
        this.goodNum = goodNum;
    }

    public String getGoodInfo() {
        return goodInfo;
    }

    public void setGoodInfo(String goodInfo) {
        this.goodInfo = goodInfo;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }
}
