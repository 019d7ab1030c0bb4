/*
 * A read-only category, made of an int id and a display name.
 */
package com.evdavan.sdk.bean;

public class Category {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
