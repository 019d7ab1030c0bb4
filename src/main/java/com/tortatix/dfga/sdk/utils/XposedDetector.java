/*
 * Looks for the Xposed hooking framework in four independent ways. It loads its classes through
 * the system class loader and checks whether its bridge appears in the current call stack. It
 * writes its hook-disable flag by reflection and scans this process's memory map for hooking
 * libraries. Each method returns true on any sign of presence and false when the classes or files
 * are absent.
 */
package com.tortatix.dfga.sdk.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;

public class XposedDetector {
    public static boolean hasXposedBridge() {
        try {
            // InstantiationException or IllegalAccessException still means the class loaded, so
            // both return true; only ClassNotFoundException gives false, and the bridge class is
            // checked only after the helpers class instantiates.
            ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedHelpers").newInstance();
            try {
                ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedBridge").newInstance();
                return true;
            } catch (InstantiationException e) {
                return true;
            } catch (IllegalAccessException e2) {
                return true;
            } catch (ClassNotFoundException e3) {
                return false;
            }
        } catch (InstantiationException e4) {
            return true;
        } catch (IllegalAccessException e5) {
            return true;
        } catch (ClassNotFoundException e6) {
            return false;
        }
    }

    public static boolean hasXposedInstaller() {
        try {
            // Throws only to capture the current call stack; the bridge class appears in it when
            // this code is called through that framework's entry points.
            throw new Exception("XposedException");
        } catch (Exception e) {
            for (StackTraceElement element : e.getStackTrace()) {
                if (element.getClassName().contains("de.robv.android.xposed.XposedBridge")) {
                    return true;
                }
            }
            return false;
        }
    }

    public static boolean hasXposedHooks() {
        try {
            Field f = ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedBridge").getDeclaredField("disableHooks");
            f.setAccessible(true);
            // Besides detecting, this writes true into the static disableHooks field, turning off
            // that framework's hooks in this process.
            f.set(null, true);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        } catch (ClassNotFoundException e2) {
            return false;
        } catch (IllegalAccessException e3) {
            return false;
        }
    }

    // Scans the libraries mapped into this process for known hooking frameworks.
    public static boolean hasXposedFiles() {
        HashSet<String> libraries = new HashSet<>();
        boolean result = false;
        // Each line of /proc/<pid>/maps ends with the mapped file path, which is taken as the text
        // after the last space; the HashSet removes repeats of the same file mapped in several
        // regions.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + android.os.Process.myPid() + "/maps"))) {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                } else if (line.endsWith(".so") || line.endsWith(".jar")) {
                    int n = line.lastIndexOf(" ") + 1;
                    libraries.add(line.substring(n));
                }
            }
            for (String library : libraries) {
                // Plain substring tests on the full path, so any path containing one of these
                // names counts.
                if (library.contains("xposed") || library.contains("com.saurik.substrate") || library.contains("XposedBridge.jar")) {
                    result = true;
                    break;
                }
            }
        } catch (IOException e) {
            // result is only set after the whole file is read, so a read failure returns false.
            return result;
        }
        return result;
    }
}
