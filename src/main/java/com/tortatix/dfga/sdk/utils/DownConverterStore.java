/*
 * Counts occurrences per key per day in a SharedPreferences file and decides whether each
 * occurrence should be reported. One process-wide instance is created lazily from the first
 * Context given. Each shouldReport call first rolls the day over, wiping every counter when the
 * stored day is not today. It then increments and commits the key's count before applying the
 * sampling rule.
 */
package com.tortatix.dfga.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DownConverterStore {
    private static final String DC_DATE = "dc_date";
    private static DownConverterStore instance;
    private SharedPreferences prefs;

    private DownConverterStore(Context context) {
        this.prefs = context.getSharedPreferences("down_converter", 0);
        edit().apply();
    }

    private SharedPreferences.Editor edit() {
        return this.prefs.edit();
    }

    public static synchronized DownConverterStore getInstance(Context context) {
        if (instance == null) {
            instance = new DownConverterStore(context);
        }
        return instance;
    }

    /**
     * Joins event and carrier with an underscore, e.g. ("start", 3) gives "start_3".
     */
    public static String buildKey(String event, int carrier) {
        return event + "_" + carrier;
    }

    private synchronized void saveCount(String key, int count) {
        edit().putInt(key, count).commit();
    }

    private synchronized boolean hasDate() {
        return this.prefs.contains(DC_DATE);
    }

    // Counters are reset once the stored date is no longer the current day.
    private synchronized void refreshDate() {
        long now = System.currentTimeMillis();
        if (!hasDate()) {
            edit().putLong(DC_DATE, now).commit();
        } else if (!DateUtils.isSameDay(getDate(), now)) {
            // clear() also removes the stored date, so it must be written again right after or the
            // next call would see no date.
            edit().clear().commit();
            edit().putLong(DC_DATE, now).commit();
        }
    }

    private synchronized long getDate() {
        return this.prefs.getLong(DC_DATE, -1);
    }

    public synchronized int getCount(String key) {
        return this.prefs.getInt(key, 0);
    }

    // Reports the first 100 occurrences of a day, then every 100th one.
    public synchronized boolean shouldReport(String key) {
        refreshDate();
        int newCount = getCount(key) + 1;
        saveCount(key, newCount);
        // Trace: counts 1 to 100 return true, 101 to 199 false, then 200, 300 and so on true until
        // the next day resets the count.
        if (newCount <= 100 || newCount % 100 == 0) {
            return true;
        }
        return false;
    }
}
