package com.tortatix.dfga.sdk.core;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tortatix.dfga.sdk.model.TaskInfo;
import com.tortatix.dfga.sdk.utils.DfgaLog;

import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the dfga SDK, read once from the asset "dfga.properties". A system property
 * "dfga.&lt;key&gt;" overrides the value of &lt;key&gt; (e.g. -Ddfga.upload.url=... points the uploads
 * at another host).
 */
public final class DeviceInfo {
    private static final String CONFIG_ASSET = "dfga.properties";
    private static Properties config;

    private DeviceInfo() {
    }

    private static synchronized Properties getConfig(Context context) {
        if (config == null) {
            Properties p = new Properties();
            try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
                p.load(in);
            } catch (Exception e) {
                DfgaLog.errorLog("no " + CONFIG_ASSET + ": " + e);
            }
            config = p;
        }
        return config;
    }

    /** The setting as text, "" when it is not set. */
    public static String get(Context context, String key) {
        String value = System.getProperty("dfga." + key);
        if (value == null) {
            value = getConfig(context).getProperty(key, "");
        }
        return value.trim();
    }

    public static int getInt(Context context, String key, int defValue) {
        try {
            return Integer.parseInt(get(context, key));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    static Properties getAll(Context context) {
        return getConfig(context);
    }

    /** First choice of the device id in device reports (see PhoneUtils.getUdid). */
    public static String getPrimaryIdSource(Context context) {
        return get(context, "udid.primary");
    }

    public static String getSecondaryIdSource(Context context) {
        return get(context, "udid.secondary");
    }

    public static boolean isLogUploadBanned(Context context) {
        return Boolean.parseBoolean(get(context, "log.upload.banned"));
    }

    /** Seconds between two device reports; 0 or less turns them off. */
    public static int getDeviceReportInterval(Context context) {
        return getInt(context, "device.report.interval", 0);
    }

    public static int getDeviceTaskId(Context context) {
        return getInt(context, "device.task.id", 0);
    }

    public static TaskInfo getDeviceTaskInfo(Context context, int taskId) {
        return TaskManager.getInstance().getTaskInfo(context, taskId);
    }

    public static int getSubChannelId(Context context) {
        return getInt(context, "sub.channel.id", 0);
    }

    public static String getServerId(Context context) {
        return TextUtils.isEmpty(get(context, "server.id")) ? "NULL" : get(context, "server.id");
    }

    public static String getRoleId(Context context) {
        return TextUtils.isEmpty(get(context, "role.id")) ? "NULL" : get(context, "role.id");
    }

    /** The phone's MEID (CDMA), "" when there is none or the app may not read it. */
    public static String getMeid(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && Build.VERSION.SDK_INT >= 26) {
                String meid = tm.getMeid();
                return meid == null ? "" : meid;
            }
        } catch (Exception e) {
            DfgaLog.errorLog("meid: " + e);
        }
        return "";
    }

    public static int getNativePid(Context context) {
        return getInt(context, "native.pid", 0);
    }
}
