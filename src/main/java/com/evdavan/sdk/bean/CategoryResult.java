/*
 * Wraps the category list; the getter returns that same list, not a copy.
 */
package com.evdavan.sdk.bean;

import java.util.List;

public class CategoryResult {
    private List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }
}
