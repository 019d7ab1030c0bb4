package com.wellevia.dfga.sdk.utils;

import android.text.TextUtils;

final class StringUtils {
    private StringUtils() {
    }

    /** Null, "" and only whitespace count as empty. */
    static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value) || value.trim().isEmpty();
    }
}
