/*
 * Checks TCP reachability of an "ip:port" address through TelnetManager and reports the outcome as
 * a small JSON-like string. The address is parsed and validated first; invalid input gives "{}".
 * The result is built in a buffer that the telnet callbacks append to. withHttpPrefix separately
 * adds an http scheme to URLs that lack one.
 */
package com.tortatix.dfga.sdk.utils;

import android.text.TextUtils;

import com.wellevia.dfga.sdk.net.telnet.TelnetManager;
import com.wellevia.dfga.sdk.net.telnet.callback.TelnetCallback;
import com.wellevia.dfga.sdk.utils.AddressValidator;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkCheck {

    public static String withHttpPrefix(String url) {
        if (TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return "http://" + url;
        }
        return url;
    }

    // Expects "ip:port" (optionally several, comma separated; only the first is used).
    public static String telnetCheck(String url) {
        String ip;
        String port;
        if (TextUtils.isEmpty(url)) {
            DfgaLog.errorLog("domain is null!!!");
            return "{}";
        }
        // The callbacks append to this buffer, so their text is in the returned string only if
        // TelnetManager calls them before telnet returns.
        final StringBuffer builder = new StringBuffer();
        if (url.contains(",")) {
            url = url.split(",")[0];
        }
        if (url.contains(":")) {
            port = url.substring(url.lastIndexOf(":") + 1);
            ip = url.replaceAll("\\s+", "").replace(":" + port, "").replace("[", "").replace("]", "");
        } else {
            port = "";
            ip = "";
        }
        DfgaLog.info("ip = " + ip + ", port = " + port);
        if (AddressValidator.isValidIp(ip) && AddressValidator.isValidPort(port)) {
            TelnetManager telnetClient = TelnetManager.getInstance();
            InetAddress inetAddress = null;
            try {
                // If the name does not resolve, the buffer starts with just "{" and telnet is
                // still called with a null address.
                inetAddress = InetAddress.getByName(ip);
                builder.append("{\"gtel\":\"");
            } catch (UnknownHostException e) {
                DfgaLog.errorLog(e.getMessage());
                builder.append("{");
            }
            telnetClient.telnet(inetAddress, port, new TelnetCallback() {
                @Override
                public void onSuccess(String telnet_ip) {
                    // Closes the value started above, e.g. success text "ok" yields {"gtel":"ok"}.
                    builder.append(telnet_ip).append("\"}");
                    DfgaLog.errorLog(telnet_ip);
                }

                @Override
                public void onFailure(String errorMsg) {
                    DfgaLog.errorLog(errorMsg);
                    builder.append(errorMsg).append("\"}");
                }
            });
        } else {
            builder.append("{}");
        }
        DfgaLog.info("telnet check: " + builder.toString());
        return builder.toString();
    }
}
