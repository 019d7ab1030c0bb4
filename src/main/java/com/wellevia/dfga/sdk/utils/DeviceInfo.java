/*
 * Collects device, network, system and process attributes as strings, mostly from
 * android.os.Build, Android system services and Linux /proc files. Most getters pass their value
 * through nullIfEmpty, so callers get the sentinel "NULL" instead of null or an empty string;
 * getBrand, getImei, getImsi and getSerialNumber skip that step. Failures are caught and logged,
 * and the getter falls back to its initial value, usually the sentinel. The privacy-mode flag in
 * SdkConfig stops the OAID and IP lookups. Some getters build on others: getWifiSsid checks
 * getNetworkType, generateUuid uses getOldDeviceUuid, getLanguageLocale uses getCountryCode, and
 * getVmSize and getThreadCount share readProcStatus.
 */
package com.wellevia.dfga.sdk.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.wellevia.dfga.sdk.core.NetworkInfoProvider;
import com.wellevia.dfga.sdk.core.SdkConfig;
import com.wellevia.framework.base.device.DeviceUtils;
import com.wellevia.framework.base.device.DeviceUtilsExtra;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Random;

/**
 * 获取设备信息
 */
public final class DeviceInfo {

    /**
     * Marker for a missing or failed value. getDfgaUdid compares its arguments against it, so
     * changing the string also changes which inputs count as absent.
     */
    public static String getNullValue() {
        return "NULL";
    }

    /**
     * 获取 oaid
     */
    public static String getOaid(Context context) {
        // In privacy mode the library is never called. Otherwise the library value is returned as
        // is, without nullIfEmpty, so an empty result passes through.
        return SdkConfig.getInstance().isPrivacyMode() ? "NULL" : DeviceUtils.getMiitOAID(context);
    }

    /**
     * 获取 dfga udid
     */
    public static String getDfgaUdid(Context context, String cuid, String appId) {
        String dfgaUdid = getNullValue();
        // Turns placeholders made by other getters back into empty strings, so the literal "NULL"
        // is not passed to the library as a real cuid or appId.
        if (getNullValue().equals(cuid)) {
            cuid = "";
        }
        if (getNullValue().equals(appId)) {
            appId = "";
        }
        try {
            // If the library throws, the "NULL" set above is returned. A null or empty library
            // result is returned unchanged, because this method does not call nullIfEmpty.
            dfgaUdid = DeviceUtils.getDfgaUdid(context, cuid, appId);
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return dfgaUdid;
    }

    /**
     * 获取 MAC 地址
     */
    public static String getMacAddress(Context context, boolean home) {
        // When home is false the provider is not consulted and the result is always "NULL".
        return nullIfEmpty(home ? NetworkInfoProvider.getMacAddress(context) : getNullValue());
    }

    /**
     * @param mac mac 地址
     * @return true mac 为无效值
     */
    public static boolean isInvalidMac(String mac) {
        // The comparison is exact and case-sensitive. For example, "02:00:00:00:00:ff" in
        // lowercase is not in the list, so it counts as valid.
        return StringUtils.isEmpty(mac)
                || "02:00:00:00:00:00".equals(mac)
                || "02:00:00:00:00:FF".equals(mac)
                || "02:00:00:00:00:FE".equals(mac)
                || "02:00:00:00:00:FD".equals(mac);
    }

    /**
     * 获取硬件厂商(手机厂商 MANUFACTURER)
     */
    public static String getManufacturer() {
        // Same pattern as the other Build getters: read a static Build field, log any exception,
        // and map null or empty to "NULL".
        String manufacturer = getNullValue();
        try {
            manufacturer = Build.MANUFACTURER;
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return nullIfEmpty(manufacturer);
    }

    public static String getMiitVaid(Context context) {
        return DeviceUtilsExtra.getMiitVAID(context);
    }

    /**
     * 获取 BSSID(路由器封装的wifi mac 地址)
     */
    public static String getBssid(Context context, boolean home) {
        return nullIfEmpty(home ? NetworkInfoProvider.getBssid(context) : getNullValue());
    }

    /**
     * 清洗 ssid
     */
    public static String cleanSsid(String path) {
        // Lowercases the input first, so "<UNKNOWN SSID>" also becomes "NULL". The argument must
        // be non-null, because toLowerCase is called on it directly.
        if (TextUtils.equals("<unknown ssid>", path.toLowerCase()))
            return getNullValue();
        return path;
    }


    /**
     * 获取 Android 版本号 VERSION.RELEASE
     */
    public static String getOsVersion() {
        String osVersion = getNullValue();
        try {
            osVersion = Build.VERSION.RELEASE;
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return nullIfEmpty(osVersion);
    }

    /**
     * generateUuid still calls this, so removing it affects the generated IDs as well.
     */
    @Deprecated
    public static String getOldDeviceUuid(Context context) {
        String uuid = getNullValue();
        try {
            uuid = DeviceUtilsExtra.getOldDeviceUUID(context);
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return nullIfEmpty(uuid);
    }

    /**
     * 格式化 时间格式
     *
     * @param dateFormat 时间类型。如："yyyy-MM-dd HH:mm:ss.SSS" 或 "yyyy-MM-dd" 等等
     */
    public static String formatCurrentTime(String dateFormat) {
        // Builds a new formatter on each call. Locale.US keeps the digits ASCII whatever the
        // device locale is. An invalid pattern throws IllegalArgumentException to the caller.
        SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
        return format.format(new Date());
    }

    /**
     * 获取手机型号  Build.MODEL
     */
    public static String getModel() {
        String model = getNullValue();
        try {
            model = Build.MODEL;
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return nullIfEmpty(model);
    }

    public static String getDeviceUuid(Context context) {
        return nullIfEmpty(DeviceUtils.getDeviceUUID(context));
    }

    /**
     * Maps both null and "" to "NULL". Any other value is returned unchanged.
     */
    private static String nullIfEmpty(String content) {
        return TextUtils.isEmpty(content) ? getNullValue() : content;
    }

    public static String getSdkType() {
        String sdkType = getNullValue();
        try {
            sdkType = String.valueOf(2);
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return sdkType;
    }

    /**
     * IMEI：固定返回空字符串
     */
    @SuppressLint("MissingPermission")
    public static String getImei(Context context) {
        // Returns an empty string rather than the sentinel, so callers that check for "NULL" will
        // not match it.
        return "";
    }

    /**
     * Returns the text after the first colon of the first line of /proc/<pid>/status that contains
     * item. The text is not trimmed, so "Threads:\t12" yields "\t12". Matching is by substring,
     * and the first matching line wins. If no line matches or reading fails, the result is "NULL".
     */
    private static String readProcStatus(String item) {
        // 读 /proc/[pid]/status
        int pid = Process.myPid();
        try {
            try (RandomAccessFile file = new RandomAccessFile("/proc/" + pid + "/status", "r")) {
                String line;
                while ((line = file.readLine()) != null) {
                    if (line.contains(item)) {
                        String[] parts = line.trim().split(":");
                        return parts[1];
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return getNullValue();
    }

    /**
     * 获取手机品牌 Build.BRAND
     */
    public static String getBrand() {
        String brand = getNullValue();
        try {
            brand = Build.BRAND;
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        // Unlike the other Build getters, this one does not call nullIfEmpty, so an empty brand is
        // returned as "".
        return brand;
    }

    /**
     * IMSI：固定返回空字符串
     */
    @SuppressLint("MissingPermission")
    public static String getImsi(Context context) {
        return "";
    }

    /**
     * 获取 手机IP地址
     */
    public static String getIpAddress() {
        // In privacy mode the result is "NULL" and no interfaces are enumerated.
        String ip_address_result = getNullValue();
        if (!SdkConfig.getInstance().isPrivacyMode()) {
            try {
                // Only interfaces named wlan0 or eth0 are checked, and loopback and link-local
                // addresses are skipped. The first IPv4 address returns at once, which skips the
                // log and nullIfEmpty below. A non-IPv4 match is kept, and later matches overwrite
                // it, so the last qualifying address wins when no IPv4 address exists. A null
                // enumeration ends in the catch.
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface nif = en.nextElement();
                    if (nif.getDisplayName().equals("wlan0") || nif.getDisplayName().equals("eth0")) {
                        for (Enumeration<InetAddress> enumIpAddr = nif.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress address = enumIpAddr.nextElement();
                            boolean isIPv4 = address instanceof Inet4Address;
                            if (!address.isLoopbackAddress()
                                    && !address.isLinkLocalAddress()) {
                                ip_address_result = address.getHostAddress();
                                // 找到 IPv4 地址时直接返回
                                if (isIPv4) {
                                    return ip_address_result;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(e.toString());
            }
            Logger.e("ip = " + ip_address_result);
            ip_address_result = nullIfEmpty(ip_address_result);
        }
        return ip_address_result;
    }

    /**
     * 序列号：固定返回空字符串
     */
    public static String getSerialNumber(Context context) {
        return "";
    }

    /**
     * 获取 运存
     */
    public static String getTotalMemory(Context context) {
        // On API 16 and above, totalMem is in bytes and is divided by 1024 twice. For example,
        // 4294967296 becomes "4096". The fallback parses the second whitespace-separated token of
        // the first /proc/meminfo line. Any exception, including a parse failure, leaves "NULL".
        String total_mem_result = getNullValue();
        BufferedReader reader = null;
        try {
            long size = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memInfo);
                size = memInfo.totalMem;
            } else {
                String str_memory = null;
                String[] arrayOfString;
                reader = new BufferedReader(new FileReader("/proc/meminfo"));
                str_memory = reader.readLine();
                if (!TextUtils.isEmpty(str_memory)) {
                    arrayOfString = str_memory.split("\\s+");
                    if (arrayOfString != null && arrayOfString.length > 1) {
                        size = Integer.parseInt(arrayOfString[1]);
                    }
                }
            }
            total_mem_result = String.valueOf(size / 1024 / 1024);
        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            // The reader is opened only in the fallback branch, so it is null on newer devices and
            // no close is attempted.
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return nullIfEmpty(total_mem_result);
    }

    /**
     * 获取开发板信息
     */
    public static String getBoard() {
        String board = getNullValue();
        try {
            board = Build.BOARD;
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return nullIfEmpty(board);
    }

    /**
     * 运营商名称
     */
    public static String getOperatorName(Context context) {
        String operatorName = "NULL";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Maps known MCC+MNC codes to carrier names. Any other code, including an empty one
            // when there is no SIM, falls back to getSimOperatorName. A null manager throws inside
            // the try, so the result stays "NULL".
            if (manager.getSimOperator().equals("46000") || manager.getSimOperator().equals("46002") || manager.getSimOperator().equals("46007")) {
                operatorName = "中国移动";
            } else if (manager.getSimOperator().equals("46001")) {
                operatorName = "中国联通";
            } else if (manager.getSimOperator().equals("46003")) {
                operatorName = "中国电信";
            } else { // 其他运营商
                operatorName = manager.getSimOperatorName();
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return nullIfEmpty(operatorName);
    }

    /**
     * 获取时间戳
     */
    public static long getCurrentTimeMillis() {
        Calendar cal = Calendar.getInstance();
        return cal.getTimeInMillis();
    }

    /**
     * 获取 网络类型
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkType(Context context) {
        // The possible results are "no", "wifi", "4G", "3G", "2G" and "mobile". An active network
        // of any other type, such as Ethernet, stays "no". getWifiSsid depends on the exact "no"
        // string.
        String strNetworkType = "no";
        try {
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            if (networkInfo != null) {
                int networkType = networkInfo.getType();
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    strNetworkType = "wifi";
                } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                    // For example, NETWORK_TYPE_HSUPA and NETWORK_TYPE_EVDO_A are in none of the
                    // lists below.
                    int networkTypeInt = networkInfo.getSubtype();
                    // Subtypes are classified regardless of roaming. Any unlisted mobile subtype
                    // is reported as "mobile".
                    if (networkTypeInt == TelephonyManager.NETWORK_TYPE_LTE) {
                        strNetworkType = "4G";
                    } else if (networkTypeInt == TelephonyManager.NETWORK_TYPE_UMTS
                            || networkTypeInt == TelephonyManager.NETWORK_TYPE_HSDPA
                            || networkTypeInt == TelephonyManager.NETWORK_TYPE_HSPAP
                            || networkTypeInt == TelephonyManager.NETWORK_TYPE_EVDO_0) {
                        strNetworkType = "3G";
                    } else if (networkTypeInt == TelephonyManager.NETWORK_TYPE_GPRS
                            || networkTypeInt == TelephonyManager.NETWORK_TYPE_EDGE
                            || networkTypeInt == TelephonyManager.NETWORK_TYPE_CDMA) {
                        strNetworkType = "2G";
                    } else {
                        strNetworkType = "mobile";
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e.toString());
            strNetworkType = "no";
        }
        return nullIfEmpty(strNetworkType);
    }

    /**
     * 获取当前时间字符串
     */
    public static String getTimestamp() {
        return formatCurrentTime("yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * 获取分辨率
     */
    public static String getScreenResolution(Context context) {
        // Uses the default display's current metrics. For example, widthPixels 1080 and
        // heightPixels 2340 give "1080x2340".
        String result = getNullValue();
        try {
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics localDisplayMetrics = new DisplayMetrics();
            display.getMetrics(localDisplayMetrics);
            int screenWidth = localDisplayMetrics.widthPixels;
            int screenHeight = localDisplayMetrics.heightPixels;
            result = screenWidth + "x" + screenHeight;
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return nullIfEmpty(result);
    }

    /**
     * 获取 wifi 名称
     */
    public static String getWifiSsid(Context context) {
        String ssid = getNullValue();
        // The Wi-Fi lookup runs whenever any network is active, not only Wi-Fi. A null context or
        // no active network returns "NULL" without calling cleanSsid.
        if (context != null && !TextUtils.equals(getNetworkType(context), "no")) {
            try {
                WifiManager wifimanager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifimanager == null) {
                    return getNullValue();
                }
                WifiInfo wifiinfo = wifimanager.getConnectionInfo();
                if (wifiinfo != null) {
                    ssid = wifiinfo.getSSID();
                    // Strips surrounding quotes only when the SSID has more than two characters.
                    // For example, "\"Home\"" becomes Home, while "\"\"" is kept as is. A null
                    // SSID throws here and the catch sets "NULL".
                    if (ssid.length() > 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"') {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                }
            } catch (Exception e) {
                ssid = getNullValue();
                Logger.e(e.toString());
            }
            // An empty SSID is not turned into "NULL" here, because cleanSsid only maps the
            // unknown-SSID marker.
            return cleanSsid(ssid);
        }
        return ssid;
    }

    /**
     * 判断是否 root
     */
    public static boolean isRooted() {
        // 方法一：ro.secure 为 0 时视为已 root
        String secureProp = SystemProperties.getInstance().get("ro.secure");
        // "0".equals also returns false for a null property, so a missing ro.secure falls through
        // to the file checks. The method returns true if ro.secure is "0" or if any of the listed
        // su paths exists.
        if (!"0".equals(secureProp)) {
            // 方法二：读 /system/bin/su、/system/xbin/su 等是否存在
            String[] paths = new String[]{
                    "/sbin/su",
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/data/local/xbin/su",
                    "/data/local/bin/su",
                    "/system/sd/xbin/su",
                    "/system/bin/failsafe/su",
                    "/data/local/su"
            };
            for (String path : paths) {
                if (new File(path).exists()) return true;
            }
            return false;
        }
        return true;
    }

    /**
     * 获取系统允许的最大打开文件数
     */
    public static String getMaxOpenFiles() {
        // A typical limits line is "Max open files  32768  65536  files". Splitting it on
        // whitespace gives "Max", "open", "files", "32768", so parts[3] is the soft limit. If the
        // file cannot be read or no line matches, the result is "NULL".
        String nullValue = getNullValue();
        int pid = Process.myPid();
        try {
            try (RandomAccessFile file = new RandomAccessFile("/proc/" + pid + "/limits", "r")) {
                String line;
                while ((line = file.readLine()) != null) {
                    if (line.contains("Max open files")) {
                        String[] parts = line.split("\\s+");
                        String maxOpenFiles = parts[3];
                        return maxOpenFiles;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return nullValue;
    }

    /**
     * 生成基于 '设备的唯一标识' + 时间戳 的哈希值
     */
    public static String generateUuid(Context context) {
        // The hash input includes the millisecond time and a random int, so repeated calls give
        // different results. If getOldDeviceUuid returns "NULL", that literal text becomes part of
        // the input.
        String uuid = getNullValue();
        Random random = new Random();
        try {
            uuid = HashUtils.hash(
                    getOldDeviceUuid(context) +
                            System.currentTimeMillis() +
                            random.nextInt());
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return nullIfEmpty(uuid);
    }

    /**
     * 获取系统允许的最大线程数
     */
    public static String getThreadsMax() {
        String nullValue = getNullValue();
        // Returns the first line of the file without its line terminator. This is a kernel-wide
        // value, not a per-process one.
        try (RandomAccessFile file = new RandomAccessFile("/proc/sys/kernel/threads-max", "r")) {
            String line = file.readLine();
            if (line != null) {
                return line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return nullValue;
    }

    /**
     * 生成基于 '当前时间戳' 的哈希值
     */
    public static String generateTimeBasedId(Context context) {
        String uuid = getNullValue();
        Random random = new Random();
        try {
            // This is a numeric addition, not a string concatenation. For example, 1000 + (-7)
            // hashes "993". In generateUuid the String operand forces concatenation instead.
            uuid = HashUtils.hash(String.valueOf(System.currentTimeMillis() + random.nextInt()));
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return nullIfEmpty(uuid);
    }

    /**
     * 获取当前进程打开的文件描述符数
     */
    public static String getOpenFileCount() {
        int pid = Process.myPid();
        String path = "/proc/" + pid + "/fd";
        // listFiles returns null when the directory cannot be listed, and the result is then
        // "NULL". Otherwise it is the number of entries.
        File[] files = new File(path).listFiles();
        return String.valueOf(files == null ? getNullValue() : files.length);
    }

    /**
     * 获取国家码
     */
    public static String getCountryCode(Context context) {
        String countryCode = getNullValue();
        try {
            // Reads the country from the resources configuration. An empty country, or any
            // exception, gives "NULL".
            countryCode = context.getResources().getConfiguration().locale.getCountry();
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return nullIfEmpty(countryCode);
    }

    /**
     * @return 当前进程的虚拟内存使用量
     */
    public static String getVmSize() {
        // The value keeps its leading whitespace and the unit suffix, because readProcStatus does
        // not trim.
        return readProcStatus("VmSize");
    }

    /**
     * 获取插入 SIM 的 MCC+MNC
     */
    public static String getSimOperator2(Context context) {
        String simOperator = getNullValue();
        try {
            // Returns the raw MCC+MNC code, for example "46001". With no SIM the code is empty and
            // becomes "NULL".
            simOperator = ((TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE)).getSimOperator();
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return nullIfEmpty(simOperator);
    }

    /**
     * @return 当前进程的线程数
     */
    public static String getThreadCount() {
        return readProcStatus("Threads");
    }

    /**
     * 返回【语言-国家】，如 "zh-CN"
     */
    public static String getLanguageLocale(Context context) {
        // The language comes from the JVM default Locale, but the country comes from the context's
        // configuration. For example, "zh" and "CN" give "zh-CN". An empty country gives
        // "zh-NULL", and a null context gives just "zh".
        StringBuilder lang = new StringBuilder();
        Locale locale = Locale.getDefault();
        lang.append(locale.getLanguage());
        if (context != null) {
            lang.append("-").append(getCountryCode(context));
        }
        return nullIfEmpty(lang.toString());
    }
}
