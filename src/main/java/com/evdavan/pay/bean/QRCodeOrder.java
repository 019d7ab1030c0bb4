/*
 * A parcelable QR-code order of one of two kinds. A default order carries an order id and number,
 * and an in-app purchase carries a product id and receipt, with the pay type stored alongside
 * either one.
 */
package com.evdavan.pay.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class QRCodeOrder implements Parcelable {

    private int payType;
    private long orderId;
    private String orderNo;
    private String iapProductId;
    private String iapReceipt;

    /**
     * Fills only the default-order fields. iapProductId and iapReceipt stay null.
     */
    public QRCodeOrder(int optionPayType, QRCodeDefaultOrder qrCodeDefaultOrder) {
        this.payType = optionPayType;
        this.orderId = qrCodeDefaultOrder.getOrderId();
        this.orderNo = qrCodeDefaultOrder.getOrderNo();
    }

    /**
     * Fills only the purchase fields. orderId stays 0 and orderNo null.
     */
    public QRCodeOrder(int optionPayType, QRCodeIAPOrder qrCodeIAPOrder) {
        this.payType = optionPayType;
        this.iapProductId = qrCodeIAPOrder.getProductId();
        this.iapReceipt = qrCodeIAPOrder.getReceipt();
    }

    /**
     * The five reads must match writeToParcel field for field. The null strings left by either
     * constructor pass through, because Parcel string reads and writes accept null.
     */
    protected QRCodeOrder(Parcel in) {
        payType = in.readInt();
        orderId = in.readLong();
        orderNo = in.readString();
        iapProductId = in.readString();
        iapReceipt = in.readString();
    }

    public int getPayType() {
        return payType;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getIapProductId() {
        return iapProductId;
    }

    public String getIapReceipt() {
        return iapReceipt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(payType);
        dest.writeLong(orderId);
        dest.writeString(orderNo);
        dest.writeString(iapProductId);
        dest.writeString(iapReceipt);
    }

    public static final Creator<QRCodeOrder> CREATOR = new Creator<QRCodeOrder>() {
        @Override
        public QRCodeOrder createFromParcel(Parcel in) {
            return new QRCodeOrder(in);
        }

        @Override
        public QRCodeOrder[] newArray(int size) {
            return new QRCodeOrder[size];
        }
    };
}
