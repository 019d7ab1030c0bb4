package com.evdavan.sdk.bean;

/**
 * Age rating badge read from the asset wm_age_rating.json.
 */
public class AgeRating {
    private int rating;
    private String url;

    public int getRating() {
        return rating;
    }

    public String getUrl() {
        return url;
    }
}
