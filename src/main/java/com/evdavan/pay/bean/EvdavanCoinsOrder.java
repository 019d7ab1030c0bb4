/*
 * A parcelable order record holding an order id and a coin count, which Gson fills from the JSON
 * keys orderId and coins. The only constructor reads from a Parcel, so instances come from Gson or
 * CREATOR.
 */
package com.evdavan.pay.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EvdavanCoinsOrder implements Parcelable {

    @Expose
    @SerializedName("orderId")
    private long orderId;

    @Expose
    @SerializedName("coins")
    private int coins;

    /**
     * Must read in the same order as writeToParcel writes: the long id first, then the int coins.
     */
    protected EvdavanCoinsOrder(Parcel in) {
        orderId = in.readLong();
        coins = in.readInt();
    }

    public long getOrderId() {
        return orderId;
    }

    public int getCoins() {
        return coins;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(orderId);
        dest.writeInt(coins);
    }

    /**
     * Android uses this to rebuild instances from a Parcel, and it must stay public static final
     * under this name.
     */
    public static final Creator<EvdavanCoinsOrder> CREATOR = new Creator<EvdavanCoinsOrder>() {
        @Override
        public EvdavanCoinsOrder createFromParcel(Parcel in) {
            return new EvdavanCoinsOrder(in);
        }

        @Override
        public EvdavanCoinsOrder[] newArray(int size) {
            return new EvdavanCoinsOrder[size];
        }
    };
}
