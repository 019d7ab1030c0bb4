package com.wellevia.framework.base;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * A value that holds text: not null, not blank and not the word "null".
     */
    public static boolean isValidString(String s) {
        return s != null && s.trim().length() > 0 && !"null".equalsIgnoreCase(s.trim());
    }
}
