/*
 * Records in the private preferences file dfga_session a running send count, the start time of the
 * latest send (onSendStart) and the end time of the latest send (onSendEnd).
 */
package com.tortatix.dfga.sdk.core.track;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the count and the times of the sends of plain events (send mode 0).
 */
public final class SessionTracker {
    private static final String PREFS = "dfga_session";

    private SessionTracker() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void onSendStart(Context context) {
        // The read and the incremented write happen under the class lock, so two concurrent starts
        // count 2, not 1; apply() updates the in-memory values at once and writes the file in the
        // background.
        SharedPreferences p = prefs(context);
        p.edit().putInt("send_count", p.getInt("send_count", 0) + 1)
                .putLong("last_send_start", System.currentTimeMillis()).apply();
    }

    public static synchronized void onSendEnd(Context context) {
        prefs(context).edit().putLong("last_send_end", System.currentTimeMillis()).apply();
    }
}
