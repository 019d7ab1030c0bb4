package com.brimemex.framework.base.log;

/**
 * Debug switch of the framework's logs: on in a debug build, or when the tag "BrimemexFramework"
 * is set loggable at DEBUG (adb shell setprop log.tag.BrimemexFramework DEBUG).
 */
public final class Log {
    private static final String TAG = "BrimemexFramework";

    private Log() {
    }

    public static boolean isDebug() {
        return com.brimemex.framework.base.BuildInfo.DEBUG || android.util.Log.isLoggable(TAG, android.util.Log.DEBUG);
    }
}
