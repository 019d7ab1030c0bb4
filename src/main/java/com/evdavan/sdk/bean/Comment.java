/*
 * Holds one forum post with its author, text, counters and state flags, plus an optional badge
 * object. Every field but mine and label is read-only. Those two have setters but no getters, so
 * callers can set them on a loaded post, yet nothing in this class reads them back. The badge
 * flags use hasIconN names rather than is/get.
 */
package com.evdavan.sdk.bean;

/**
 * A post of a forum thread (the main post or a reply).
 */
public class Comment {
    private int id;
    /**
     * The author id is a long while the post id is an int, so the two must not be mixed when
     * passing ids around.
     */
    private long authorId;
    private String authorName;
    private String nickname;
    private String avatar;
    private String title;
    private String message;
    private String quote;
    private String postTime;
    /**
     * likeCount and praiseCount are separate fields with separate getters, and changing one does
     * not touch the other.
     */
    private int likeCount;
    private int praiseCount;
    private int replyCount;
    private int viewCount;
    private boolean approved;
    private boolean praised;
    private boolean mine;
    private String label;
    /**
     * The badges are a nested object that stays null unless it was filled in, so callers of
     * getIcons must check for null before calling hasIcon1 to hasIcon4.
     */
    private CommentIcons icons;

    public int getId() {
        return id;
    }

    public long getAuthorId() {
        return authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getQuote() {
        return quote;
    }

    public String getPostTime() {
        return postTime;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public int getViewCount() {
        return viewCount;
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isPraised() {
        return praised;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public CommentIcons getIcons() {
        return icons;
    }

    /**
     * The badges shown beside the author.
     */
    public static class CommentIcons {
        /**
         * Four independent badge flags, each false until set.
         */
        private boolean icon1;
        private boolean icon2;
        private boolean icon3;
        private boolean icon4;

        public boolean hasIcon1() {
            return icon1;
        }

        public boolean hasIcon2() {
            return icon2;
        }

        public boolean hasIcon3() {
            return icon3;
        }

        public boolean hasIcon4() {
            return icon4;
        }
    }
}
