/*
 * Immutable path-and-type pair: both values are fixed in the constructor and have no setters.
 */
package com.evdavan.sdk.bean;

public class GalleryItem {
    private String path;
    private int type;

    public GalleryItem(String path, int type) {
        this.path = path;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }
}
