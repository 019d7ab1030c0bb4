package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.evdavan.sdk.api.JsonParser;
import com.j256.ormlite.field.DatabaseField;

/**
 * What chat sessions and system sessions share in the session list. Both travel in a Parcel as
 * their JSON form; each has its own CREATOR.
 */
public abstract class BaseSession implements Parcelable {
    @DatabaseField
    private int sessionType;
    @DatabaseField
    private String toUserHead;
    @DatabaseField
    private boolean gameSale;
    @DatabaseField
    private boolean hasNewMessage;

    public abstract BaseMessage getLastMessage();

    public abstract boolean isSystemSession();

    public int getSessionType() {
        return sessionType;
    }

    public String getToUserHead() {
        return toUserHead;
    }

    public boolean isGameSale() {
        return gameSale;
    }

    public boolean isHasNewMessage() {
        return hasNewMessage;
    }

    public void setHasNewMessage(boolean hasNewMessage) {
        this.hasNewMessage = hasNewMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The fields travel as their JSON form.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JsonParser.toJson(this));
    }
}
