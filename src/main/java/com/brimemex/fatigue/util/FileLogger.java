/*
 * Each call makes the folder if it is missing, opens the file in append mode, writes one "time
 * text" line and closes the file. Because the method is static synchronized, lines from concurrent
 * calls in this process do not interleave.
 */
package com.brimemex.fatigue.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to a log file, making its folder when needed.
 */
public class FileLogger {

    public static synchronized void write(String path, String text) {
        File file = new File(path);
        File dir = file.getParentFile();
        // If the folder can't be made, opening the file below fails, and that failure is only
        // logged, not thrown.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
            writer.write(time + " " + text + "\n");
        } catch (IOException e) {
            FatigueLogger.error("FileLogger", "write " + path + " failed: " + e.getMessage());
        }
    }
}
