/*
 * Network helpers for diagnostics: read the DNS servers through getprop and resolve a URL's host
 * to all its addresses. It also joins string lists into comma-separated text and formats stack
 * traces. None of the public methods throw on lookup failures. Failures turn into empty strings or
 * the "NULL" placeholder that joinList produces for an empty list.
 */
package com.tortatix.dfga.sdk.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NetUtils {

    /**
     * Also treats the "NULL" placeholder as empty, matching what joinList returns for an empty
     * list.
     */
    public static boolean isEmpty(String value) {
        if (TextUtils.isEmpty(value) || "NULL".equals(value)) {
            return true;
        }
        return false;
    }

    // Runs the command and returns the first line of its output, or "" on I/O failure.
    private static String execCommand(String command) {
        Process process = null;
        BufferedReader in = null;
        try {
            // Runtime.exec splits the command on whitespace; only the first output line is read,
            // and readLine returns null if the command printed nothing.
            process = Runtime.getRuntime().exec(command);
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine();
        } catch (IOException e) {
            DfgaLog.errorLog(e.toString());
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    DfgaLog.errorLog(e.toString());
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    public static String getDns1() {
        return execCommand("getprop net.dns1");
    }

    public static String getDns2() {
        return execCommand("getprop net.dns2");
    }

    /**
     * joinList skips null or empty entries, so with one server missing the result holds only the
     * other, and with both missing it is "".
     */
    public static String getDnsList() {
        List<String> dnsList = new ArrayList<>();
        dnsList.add(getDns1());
        dnsList.add(getDns2());
        return joinList(dnsList);
    }

    private static InetAddress[] resolveAll(String host) {
        InetAddress[] addresses = null;
        try {
            // A URL that getHost rejects yields "", which InetAddress.getAllByName treats as the
            // loopback address.
            addresses = InetAddress.getAllByName(getHost(host));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return addresses;
    }

    public static String getIpList(String host) {
        return resolveHost(host).get("ipl");
    }

    /**
     * Returns the keys "hoa" for host names and "ipl" for addresses, in matching order; an
     * unresolved host gives "NULL" for both.
     */
    public static Map<String, String> resolveHost(String host) {
        List<String> hostnameList = new ArrayList<>();
        List<String> ipList = new ArrayList<>();
        InetAddress[] inets = resolveAll(host);
        if (inets != null && inets.length > 0) {
            for (int i = 0; i < inets.length; i++) {
                InetAddress inet = inets[i];
                // getHostName may perform a reverse lookup, so this loop can block on the network.
                hostnameList.add(inet.getHostName());
                ipList.add(inet.getHostAddress());
            }
        }
        Map<String, String> map = new HashMap<>();
        map.put("hoa", joinList(hostnameList));
        map.put("ipl", joinList(ipList));
        return map;
    }

    public static String getHost(String url) {
        DfgaLog.debug("StringUtils", "getHost: " + url);
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (url.toLowerCase(Locale.US).startsWith("http://") || url.toLowerCase(Locale.US).startsWith("https://")) {
            URL u = null;
            try {
                u = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (u != null) {
                return u.getHost();
            }
            return "";
        }
        DfgaLog.errorLog("url's protocol must be http or https");
        return "";
    }

    /**
     * A null or empty list gives "NULL"; otherwise null or empty items are skipped and the
     * trailing comma trimmed, e.g. ["a", "", "b"] gives "a,b", while a list holding only empty
     * strings gives "".
     */
    public static String joinList(List<String> dns) {
        if (dns == null || dns.size() < 1) {
            return "NULL";
        }
        StringBuilder builder = new StringBuilder();
        for (String str : dns) {
            if (!TextUtils.isEmpty(str)) {
                builder.append(str);
                builder.append(",");
            }
        }
        String result = builder.toString();
        if (result.endsWith(",")) {
            return result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static String getCallerLocation() {
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        // Index 4 is the caller of the method that called this one, using the same frame layout as
        // DfgaLog's printer.
        if (stackTraces.length > 4) {
            return stackTraces[4].toString();
        }
        return "";
    }

    /**
     * Includes the full trace text, with causes, as printStackTrace writes it.
     */
    public static String stackTraceToString(Throwable e) {
        if (e == null) {
            return "throwable is null!!!";
        }
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }
}
