/*
 * Collects device facts from Build, TelephonyManager, network interfaces, /proc/meminfo and StatFs
 * as plain values for requests and reports. The methods that read permission-bound or system
 * sources catch failures and return 0, an empty string or a fallback value instead of throwing.
 * getCarrier, getAvailableStorage, checkDevice and getCpuInfo do not catch. Device ids come from
 * DeviceIdHelper.
 */
package com.evdavan.pay.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evdavan.pay.device.DeviceIdHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device facts sent with requests and reports.
 */
public class DeviceUtil {

    /**
     * True on an emulator (a PC simulator), where payment goes through the QR cashier.
     */
    public static boolean checkDevice() {
        // A single match among these Build checks is enough to answer true.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || Build.HARDWARE.contains("vbox");
    }

    /**
     * 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 unknown or no SIM.
     */
    public static int getCarrier(Context context) {
        // A missing telephony service or an empty operator code gives 0, as does any code not
        // listed in the switch.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        if (TextUtils.isEmpty(operator)) {
            return 0;
        }
        switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return 1;
            case "46001":
            case "46006":
            case "46009":
                return 2;
            case "46003":
            case "46005":
            case "46011":
                return 3;
            default:
                return 0;
        }
    }

    public static String getDeviceId(Context context) {
        return DeviceIdHelper.getInstance(context).getPrimaryId();
    }

    public static String getUniqueId(Context context) {
        return DeviceIdHelper.getInstance(context).getSecondaryId();
    }

    public static int getVersionCode(Context context) {
        try {
            // Any failure of the lookup gives 0 instead of an exception.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Empty without the phone-state permission.
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service or a null IMEI gives "", the same as a denied
            // permission.
            String imei = tm == null ? null : tm.getImei();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getIpAddress(Context context) {
        try {
            // Returns the first non-loopback address of 4 bytes, that is IPv4, in the order the
            // interfaces are enumerated. IPv6 addresses are passed over, and no match gives "".
            // The context argument is not used.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no interface readable
        }
        return "";
    }

    public static String getMacAddress(Context context) {
        try {
            // Only the interface named wlan0 is read. Its bytes become lower-case hex pairs joined
            // by colons, for example bytes 0x0a and 0x1b give "0a:1b". A missing interface or a
            // null hardware address gives "".
            NetworkInterface ni = NetworkInterface.getByName("wlan0");
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            if (mac != null) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // no interface readable
        }
        return "";
    }

    /**
     * Available memory in bytes, from /proc/meminfo.
     */
    public static long getAvailableMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemAvailable:")) {
                    // The line is in kB, so all non-digits are removed and the value is multiplied
                    // by 1024. For example, "MemAvailable:  2048000 kB" gives 2048000 × 1024 =
                    // 2097152000 bytes.
                    return Long.parseLong(line.replaceAll("\\D+", "")) * 1024;
                }
            }
        } catch (Exception e) {
            // not readable
        }
        // When the line is missing or unreadable, the result is the free heap of this process, not
        // device memory.
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * Available bytes on the data partition.
     */
    public static long getAvailableStorage() {
        // No catch here, so a StatFs failure reaches the caller.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes();
    }

    public static String getCpuInfo() {
        // Uses the first supported ABI and the core count; for example, hardware "qcom", ABI
        // "arm64-v8a" and 8 cores give "qcom arm64-v8a x8".
        return Build.HARDWARE + " " + Build.SUPPORTED_ABIS[0] + " x" + Runtime.getRuntime().availableProcessors();
    }
}
