package com.evdavan.sdk.bean;

/**
 * A thread in the user's collection.
 */
public class CollectedTheme extends ThemeItem {
    private int collectionId;
    private int themeId;

    public int getCollectionId() {
        return collectionId;
    }

    public int getThemeId() {
        return themeId;
    }
}
