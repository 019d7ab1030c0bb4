/*
 * Validates address text without any lookup. isValidIp takes a dotted IPv4 form, or text that
 * contains a colon and fits the loose IPv6 pattern. isValidPort takes 1 to 65535 written as plain
 * digits.
 */
package com.wellevia.dfga.sdk.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Checks of the literal "ip" and "port" parts of an "ip:port" text (no name lookup).
 */
public final class AddressValidator {
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    /**
     * Checks only the character set and a length of 2 to 45, so "::1" passes.
     */
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]{2,45}");

    private AddressValidator() {
    }

    public static boolean isValidIp(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        if (IPV4.matcher(ip).matches()) {
            return true;
        }
        return ip.contains(":") && IPV6.matcher(ip).matches();
    }

    public static boolean isValidPort(String port) {
        // At most five digits keeps parseInt in int range. isDigitsOnly rejects signs such as
        // "+80" before parsing.
        if (TextUtils.isEmpty(port) || port.length() > 5 || !TextUtils.isDigitsOnly(port)) {
            return false;
        }
        int value = Integer.parseInt(port);
        // "00000" parses to 0 and fails here, and "65536" fails the upper bound.
        return value > 0 && value <= 65535;
    }
}
