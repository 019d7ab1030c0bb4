/*
 * Collects device hardware facts as plain values: GPU strings from a temporary OpenGL ES context,
 * feature flags from the package manager, and the CPU core count from sysfs. It also reports the
 * sensor count and the battery level, temperature and charging state. The methods are static and
 * independent of each other; most take a Context for the package manager, system services or
 * battery broadcast. GPU probing reports any failure as the string "NULL" instead of throwing.
 */
package com.tortatix.dfga.sdk.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Build;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;
import java.util.regex.Pattern;

public class HardwareInfo {
    // Creates a throwaway pbuffer GL context to read vendor, renderer and version.
    public static String getGpuInfo() {
        // 12288 is EGL_SUCCESS; probing only starts when no EGL error is pending on this thread,
        // otherwise the result is "NULL".
        if (EGL14.eglGetError() == 12288) {
            // 0 is EGL_DEFAULT_DISPLAY.
            EGLDisplay display = EGL14.eglGetDisplay(0);
            if (display == EGL14.EGL_NO_DISPLAY) {
                return "NULL";
            }
            int[] version = new int[2];
            // Stores the major version in version[0] and the minor in version[1]; on failure
            // control falls through to the final "NULL".
            if (EGL14.eglInitialize(display, version, 0, version, 1)) {
                // Among other attributes, asks for a config that renders OpenGL ES 2 (12352 = 4)
                // and supports pbuffer surfaces (12339 = 1), ending with EGL_NONE.
                int[] attr = {12351, 12430, 12329, 0, 12352, 4, 12339, 1, 12344};
                EGLConfig[] configs = new EGLConfig[1];
                int[] nConfigs = new int[1];
                EGL14.eglChooseConfig(display, attr, 0, configs, 0, configs.length, nConfigs, 0);
                // No matching config: the display initialized above is released before returning.
                if (nConfigs[0] == 0) {
                    EGL14.eglTerminate(display);
                    return "NULL";
                }
                EGLConfig config = configs[0];
                // Creates an 8 by 8 pbuffer (EGL_WIDTH and EGL_HEIGHT), only so a context can be
                // made current without a window.
                EGLSurface dummySurface = EGL14.eglCreatePbufferSurface(display, config, new int[]{12375, 8, 12374, 8, 12344}, 0);
                if (dummySurface == EGL14.EGL_NO_SURFACE) {
                    EGL14.eglTerminate(display);
                    return "NULL";
                }
                // Requests an OpenGL ES 2 context (EGL_CONTEXT_CLIENT_VERSION = 2); on failure it
                // releases the surface and display in reverse order of creation.
                EGLContext context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, new int[]{12440, 2, 12344}, 0);
                if (context == EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroySurface(display, dummySurface);
                    EGL14.eglTerminate(display);
                    return "NULL";
                }
                // glGetString only answers with a current context, so a failed bind releases
                // everything and returns "NULL".
                if (!EGL14.eglMakeCurrent(display, dummySurface, dummySurface, context)) {
                    EGL14.eglDestroySurface(display, dummySurface);
                    EGL14.eglDestroyContext(display, context);
                    EGL14.eglTerminate(display);
                    return "NULL";
                }
                // 7936, 7937 and 7938 are GL_VENDOR, GL_RENDERER and GL_VERSION.
                String vendor = GLES20.glGetString(7936);
                String model = GLES20.glGetString(7937);
                String openglVersion = GLES20.glGetString(7938);
                // Unbinds before destroying so the context is not left current on this thread,
                // then frees everything; the result is the three strings joined by single spaces.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, dummySurface);
                EGL14.eglDestroyContext(display, context);
                EGL14.eglTerminate(display);
                return String.format(Locale.getDefault(), "%s %s %s", new Object[]{vendor, model, openglVersion});
            }
        }
        return "NULL";
    }

    public static boolean hasBluetooth(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.bluetooth");
    }

    public static int getCpuCoreCount() {
        // Pattern.matches must match the whole name, so cpu0 through cpu9 are counted while
        // cpufreq, cpuidle and two-digit names are not; returns -1 if the directory cannot be
        // listed.
        File[] cores = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return Pattern.matches("cpu[0-9]", pathname.getName());
            }
        });
        if (cores == null) {
            return -1;
        }
        return cores.length;
    }

    public static boolean hasStepCounter(Context context) {
        // True only when both the step counter and the step detector features are declared.
        return context.getPackageManager().hasSystemFeature("android.hardware.sensor.stepcounter") && context.getPackageManager().hasSystemFeature("android.hardware.sensor.stepdetector");
    }

    public static boolean hasProximitySensor(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.sensor.proximity");
    }

    public static boolean hasTorch(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.camera.flash");
    }

    /**
     * Before API 29 this always returns false without querying.
     */
    public static boolean hasFaceId(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            return context.getPackageManager().hasSystemFeature("android.hardware.biometrics.face");
        }
        return false;
    }

    public static boolean hasFingerprint(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getPackageManager().hasSystemFeature("android.hardware.fingerprint");
        }
        return false;
    }

    public static boolean hasAccelerometer(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.sensor.accelerometer");
    }

    public static boolean hasMagnetometer(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.sensor.compass");
    }

    public static boolean hasGyroscope(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.sensor.gyroscope");
    }

    public static int getSensorCount(Context context) {
        // -1 is Sensor.TYPE_ALL, so every sensor of any type is counted.
        return ((SensorManager) context.getSystemService("sensor")).getSensorList(-1).size();
    }

    public static long getBatteryLevel(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            // Property 4 is BATTERY_PROPERTY_CAPACITY, the remaining charge in percent.
            return ((BatteryManager) context.getSystemService("batterymanager")).getLongProperty(4);
        }
        // Registering a null receiver returns the last sticky BATTERY_CHANGED intent; "level" is
        // its raw value.
        return context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED")).getIntExtra("level", 0);
    }

    public static long getBatteryTemperature(Context context) {
        // The extra is in tenths of a degree Celsius, and integer division drops the fraction,
        // e.g. 315 becomes 31.
        return context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED")).getIntExtra("temperature", 0) / 10;
    }

    public static boolean isCharging(Context context) {
        int status;
        if (Build.VERSION.SDK_INT >= 26) {
            // Property 6 is BATTERY_PROPERTY_STATUS; status 2 means charging, so a full battery on
            // the charger (status 5) returns false.
            status = ((BatteryManager) context.getSystemService("batterymanager")).getIntProperty(6);
        } else {
            status = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED")).getIntExtra("status", 0);
        }
        if (status == 2) {
            return true;
        }
        return false;
    }
}
