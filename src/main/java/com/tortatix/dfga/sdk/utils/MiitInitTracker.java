/*
 * Caps how often an initialization step runs per day, keeping counts and the day's timestamp in
 * SharedPreferences. Callers ask isInitNeeded and call recordInit after each attempt. Both methods
 * first roll the day, clearing all counts when the stored date is not today. Counts are kept in
 * separate keys depending on whether a usable client id exists, so the two cases have their own
 * limits.
 */
package com.tortatix.dfga.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brimemex.framework.base.device.DeviceUtils;

public class MiitInitTracker {
    private static final String FN = "miit_init_utils";
    private static final String INITED_DATE = "inited_date";
    private static final String MAX_IF_CACHED = "times_cached";
    private static final String MAX_IF_NOTCACHED = "times_no_cached";
    private static MiitInitTracker instance;
    /**
     * The Context from the first getInstance call is kept for the life of the process and used for
     * every client id lookup.
     */
    private final Context context;
    private SharedPreferences prefs;

    private MiitInitTracker(Context context2) {
        this.context = context2;
        this.prefs = context2.getSharedPreferences(FN, 0);
    }

    public static synchronized MiitInitTracker getInstance(Context context2) {
        if (instance == null) {
            instance = new MiitInitTracker(context2);
        }
        return instance;
    }

    private SharedPreferences.Editor getEditor() {
        return this.prefs.edit();
    }

    /**
     * "Cached" means a usable client id was found at the time of the call.
     */
    String getCountKey(boolean isCached) {
        return isCached ? MAX_IF_CACHED : MAX_IF_NOTCACHED;
    }

    // With a cached client id one init per day is enough, otherwise three attempts are needed.
    public synchronized boolean isInitNeeded() {
        // Rolling the day first means yesterday's counts never block today's first check.
        refreshInitDate();
        String clientid = PhoneUtils.getClientId(this.context);
        // An empty id or one equal to DeviceUtils.NULL counts as missing.
        if (TextUtils.isEmpty(clientid) || DeviceUtils.NULL.equals(clientid)) {
            // Returns true while today's count for the matching case is below its threshold: 3
            // without a client id, 1 with one.
            if (getInitCount(false) < 3) {
                return true;
            }
            return false;
        } else if (getInitCount(true) < 1) {
            return true;
        } else {
            return false;
        }
    }

    int getInitCount(boolean isCached) {
        return this.prefs.getInt(getCountKey(isCached), 0);
    }

    public synchronized void recordInit() {
        refreshInitDate();
        String clientid = PhoneUtils.getClientId(this.context);
        // Uses the same missing-id test as isInitNeeded, so the increment lands in the counter
        // that method reads; e.g. with no id, three calls bring the count to 3 and isInitNeeded
        // returns false until the next day.
        incrementInitCount(!TextUtils.isEmpty(clientid) && !DeviceUtils.NULL.equals(clientid));
    }

    void incrementInitCount(boolean isCached) {
        getEditor().putInt(getCountKey(isCached), getInitCount(isCached) + 1).commit();
    }

    boolean hasInitDate() {
        return this.prefs.contains(INITED_DATE);
    }

    void refreshInitDate() {
        long now = System.currentTimeMillis();
        if (!hasInitDate()) {
            getEditor().putLong(INITED_DATE, now).commit();
        } else if (!DateUtils.isSameDay(getInitDate(), now)) {
            // clear() also removes the stored date, which is why it is written again right after.
            clearInitData();
            getEditor().putLong(INITED_DATE, now).commit();
        }
    }

    long getInitDate() {
        return this.prefs.getLong(INITED_DATE, -1);
    }

    void clearInitData() {
        getEditor().clear().commit();
    }
}
