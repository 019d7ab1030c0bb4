/*
 * Holds what one row of a thread list shows: the pinned, hot, essence and closed flags, view and
 * comment counts, the publisher's avatar, name and time, the title and a highlight code. Theme
 * extends it, so every thread carries these fields too; only the title has a setter.
 */
package com.evdavan.sdk.bean;

/**
 * What a row of a forum thread list shows.
 */
public class ThemeItem {
    private boolean top;
    private boolean hot;
    private boolean essence;
    private boolean closed;
    private int sawNum;
    private int commentNum;
    private String avatarUrl;
    private String publishName;
    private long publishTime;
    private String title;
    /**
     * An int code rather than a flag; this class gives its values no meaning.
     */
    private int highlight;

    public boolean isTop() {
        return top;
    }

    public boolean isHot() {
        return hot;
    }

    public boolean isEssence() {
        return essence;
    }

    public boolean isClosed() {
        return closed;
    }

    public int getSawNum() {
        return sawNum;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getPublishName() {
        return publishName;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getHighlight() {
        return highlight;
    }
}
