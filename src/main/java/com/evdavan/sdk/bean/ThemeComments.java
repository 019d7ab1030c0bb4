/*
 * Carries one page of a thread: the main post, a base comment, replies split over four lists (all,
 * floor, normal and wonderful), the page and normal-comment counts, the section id and name,
 * detail text, and the collected and deleted flags. Only comments can be changed, so a caller can
 * put in a new list while the other fields stay as they were filled.
 */
package com.evdavan.sdk.bean;

import java.util.List;

/**
 * A page of a forum thread: its main post and replies.
 */
public class ThemeComments {
    private Comment mainPost;
    private Comment baseComment;
    private List<Comment> comments;
    private List<Comment> floorReplies;
    private List<Comment> normalComments;
    private List<Comment> wonderfulComments;
    private int pageCount;
    private int normalCommentCount;
    private int sectionId;
    private String sectionName;
    private String detail;
    private boolean collected;
    private boolean deleted;

    public Comment getMainPost() {
        return mainPost;
    }

    public Comment getBaseComment() {
        return baseComment;
    }

    public List<Comment> getComments() {
        return comments;
    }

    /**
     * Replaces the list reference; the other comment lists are left as they are.
     */
    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public List<Comment> getFloorReplies() {
        return floorReplies;
    }

    public List<Comment> getNormalComments() {
        return normalComments;
    }

    public List<Comment> getWonderfulComments() {
        return wonderfulComments;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getNormalCommentCount() {
        return normalCommentCount;
    }

    public int getSectionId() {
        return sectionId;
    }

    public String getSectionName() {
        return sectionName;
    }

    public String getDetail() {
        return detail;
    }

    public boolean isCollected() {
        return collected;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
