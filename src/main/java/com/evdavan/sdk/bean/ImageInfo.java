package com.evdavan.sdk.bean;

/**
 * An image uploaded to the forum.
 */
public class ImageInfo {
    private int id;

    public int getId() {
        return id;
    }
}
