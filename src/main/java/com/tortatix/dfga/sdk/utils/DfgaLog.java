/*
 * Wraps Android logging for the SDK: every public method maps to a numeric priority and goes
 * through one private printer. The printer drops the message unless this class's flag or the
 * framework Log's debug mode is on. It then prefixes the line with the calling site read from the
 * thread stack. The tag is a shared static value unless a non-empty custom tag is passed.
 * Configuration is global static state, so enabling debug or changing the tag affects every caller
 * in the process.
 */
package com.tortatix.dfga.sdk.utils;

import android.text.TextUtils;

import com.brimemex.framework.base.log.Log;

import java.util.Locale;

public class DfgaLog {
    /**
     * Checked on every print; false by default, so nothing is written unless this is turned on or
     * the framework Log reports debug mode.
     */
    private static boolean debugEnabled = false;
    private static String tag = "PERFECT_DFGA";

    public static void enableDebug(boolean debug) {
        setDebugEnabled(debug);
    }

    /**
     * A null or empty tag2 keeps the previous tag, so only the flag changes; setDebugEnabled
     * relies on this by passing "".
     */
    public static void setDebugConfig(boolean debug, String tag2) {
        debugEnabled = debug;
        if (!TextUtils.isEmpty(tag2)) {
            tag = tag2;
        }
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void debug(String customTag, String msg) {
        print(3, customTag, msg);
    }

    public static void verbose(String msg) {
        print(2, null, msg);
    }

    /**
     * The message is formatted before print checks the gate, so the String.format cost is paid
     * even when logging is off.
     */
    public static void debugFormat(String format, Object... args) {
        print(3, null, String.format(Locale.getDefault(), format, args));
    }

    public static void warn(String msg) {
        print(5, null, msg);
    }

    /**
     * Logs at priority 3, the same as debug, so info and debug lines look alike in logcat.
     */
    public static void info(String msg) {
        print(3, null, msg);
    }

    public static void errorLog(String msg) {
        print(6, null, msg);
    }

    public static void error(String customTag, String msg) {
        print(6, customTag, msg);
    }

    public static void errorFormat(String format, Object... args) {
        print(6, null, String.format(Locale.getDefault(), format, args));
    }

    public static void warnLog(String msg) {
        print(5, null, msg);
    }

    // Prefixes the message with the caller's file, line and method.
    private static void print(int level, String customTag, String msg) {
        if (!debugEnabled && !Log.isDebug()) {
            return;
        }
        // On Android, entries 0 and 1 are the stack walk itself, 2 is print and 3 is the public
        // wrapper, so index 4 is the code that called the wrapper; routing print through one more
        // method would report the wrong site.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        String fileName = elements[4].getFileName();
        String method = elements[4].getMethodName();
        int line = elements[4].getLineNumber();
        String tagName = TextUtils.isEmpty(customTag) ? tag : customTag;
        String method2 = method.substring(0, 1).toUpperCase() + method.substring(1);
        StringBuilder builder = new StringBuilder();
        builder.append("[(");
        builder.append(fileName);
        builder.append(":");
        builder.append(line);
        builder.append(")#");
        builder.append(method2);
        builder.append("]");
        builder.append(msg);
        String log = builder.toString();
        // Levels follow the android.util.Log constants (2 VERBOSE through 6 ERROR); any other
        // value prints nothing.
        if (level == 2) {
            android.util.Log.v(tagName, log);
        } else if (level == 3) {
            android.util.Log.d(tagName, log);
        } else if (level == 4) {
            android.util.Log.i(tagName, log);
        } else if (level == 5) {
            android.util.Log.w(tagName, log);
        } else if (level == 6) {
            android.util.Log.e(tagName, log);
        }
    }

    public static void setDebugEnabled(boolean debug) {
        setDebugConfig(debug, "");
    }
}
