/*
 * Appends one timestamped line per call to files/dfga/events.log under the app's files directory,
 * creating the dfga folder on first use.
 */
package com.tortatix.dfga.sdk.core.track;

import android.content.Context;

import com.tortatix.dfga.sdk.utils.DfgaLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Local log of events: one line each in files/dfga/events.log.
 */
public final class EventLogger {
    private EventLogger() {
    }

    /**
     * Static synchronization keeps concurrent callers in this process from interleaving lines; a
     * line is dropped, with an error logged, if the folder can't be made or the write fails.
     */
    public static synchronized void log(Context context, String line) {
        File dir = new File(context.getFilesDir(), "dfga");
        if (!dir.exists() && !dir.mkdirs()) {
            DfgaLog.errorLog("can't create " + dir);
            return;
        }
        try (FileWriter writer = new FileWriter(new File(dir, "events.log"), true)) {
            writer.write(System.currentTimeMillis() + " " + line + "\n");
        } catch (IOException e) {
            DfgaLog.errorLog(e.toString());
        }
    }
}
