package com.evdavan.sdk.bean;

/**
 * Answer of the big-R query: status 1 and the service page url when the user has it.
 */
public class QueryResult {
    private int status;
    private String url;

    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }
}
