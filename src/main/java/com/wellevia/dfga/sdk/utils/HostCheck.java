/*
 * Normalises a domain to an HTTP URL and runs a telnet reachability check against an ip:port taken
 * from a domain string, returning the outcome as a JSON-style string.
 */
package com.wellevia.dfga.sdk.utils;

import android.text.TextUtils;

import com.wellevia.dfga.sdk.net.telnet.TelnetManager;
import com.wellevia.dfga.sdk.net.telnet.callback.TelnetCallback;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostCheck {

    public static String ensureHttpPrefix(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return "http://" + domain;
        } else if (domain.startsWith("http://") || domain.startsWith("https://")) {
            return domain;
        } else {
            return "http://" + domain;
        }
    }

    public static String telnetCheck(String domain) {
        if (TextUtils.isEmpty(domain)) {
            Logger.e("domain is null!!!");
            return "{}";
        }
        final StringBuffer buffer = new StringBuffer();

        // Only the first comma-separated entry is checked.
        if (domain.contains(",")) {
            domain = domain.split(",")[0];
        }

        String port = "";
        String ip = "";
        // The port is the text after the last colon. The ip is what remains after removing
        // whitespace, ":"+port and brackets. For example, "[::1]:8080" gives port "8080" and ip
        // "::1". Without a colon, both stay empty strings and are passed to the validators as
        // such.
        if (domain.contains(":")) {
            port = domain.substring(domain.lastIndexOf(":") + 1);
            ip = domain.replaceAll("\\s+", "").replace(":" + port, "").replace("[", "").replace("]", "");
        }
        Logger.d("ip = " + ip + ", port = " + port);

        if (AddressValidator.isValidIp(ip) && AddressValidator.isValidPort(port)) {
            TelnetManager telnetManager = TelnetManager.getInstance();
            InetAddress address = null;
            try {
                address = InetAddress.getByName(ip);
                // On success this opens {"gtel":" and a callback closes it. An unresolvable host
                // opens only "{", and address stays null for the telnet call.
                buffer.append("{\"gtel\":\"");
            } catch (UnknownHostException e) {
                Logger.e(e.getMessage());
                buffer.append("{");
            }
            // The returned string includes the callback text only if a callback has run by the
            // time telnet returns, because the buffer is read immediately afterwards.
            telnetManager.telnet(address, port, new TelnetCallback() {
                @Override
                public void onSuccess(String trace) {
                    // Both paths close the quote and the object opened above.
                    buffer.append(trace).append("\"}");
                    Logger.e(trace);
                }

                @Override
                public void onFailure(String trace) {
                    Logger.e(trace);
                    buffer.append(trace).append("\"}");
                }
            });
        } else {
            buffer.append("{}");
        }
        Logger.d("telnet check: " + buffer.toString());
        return buffer.toString();
    }

}
