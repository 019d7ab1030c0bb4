package com.tortatix.dfga.sdk.core.track;

import android.text.TextUtils;

import com.tortatix.dfga.sdk.model.Event;
import com.tortatix.dfga.sdk.model.EventRecord;

/**
 * Lets through only complete records: an EventRecord with a code and a signature.
 */
public final class EventFilter {
    private EventFilter() {
    }

    public static boolean accept(Event event) {
        if (!(event instanceof EventRecord) || TextUtils.isEmpty(event.getCode())) {
            return false;
        }
        return !TextUtils.isEmpty(((EventRecord) event).toJson().optString("sign"));
    }
}
