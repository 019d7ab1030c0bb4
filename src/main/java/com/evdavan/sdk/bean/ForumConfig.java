/*
 * Pairs a flag saying a forum script exists with that script's url.
 */
package com.evdavan.sdk.bean;

public class ForumConfig {
    private boolean hasForumJs;
    private String forumJsUrl;

    public boolean hasForumJs() {
        return hasForumJs;
    }

    public String getForumJsUrl() {
        return forumJsUrl;
    }
}
