package com.evdavan.sdk.bean;

import com.j256.ormlite.field.DatabaseField;

/**
 * What chat sessions and system sessions share in the session list.
 */
public abstract class BaseSession {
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
}
