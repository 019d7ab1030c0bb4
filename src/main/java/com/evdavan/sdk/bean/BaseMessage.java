package com.evdavan.sdk.bean;

import com.j256.ormlite.field.DatabaseField;

/**
 * What chat and system messages share: the text and the time (milliseconds).
 */
public class BaseMessage {
    @DatabaseField
    private String content;
    @DatabaseField
    private long time;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
