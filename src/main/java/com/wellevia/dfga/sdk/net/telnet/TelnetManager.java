package com.wellevia.dfga.sdk.net.telnet;

import com.wellevia.dfga.sdk.net.telnet.callback.TelnetCallback;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * "Telnet" probe: opens a TCP connection to address:port and closes it. It runs on the caller's
 * thread and calls back before it returns.
 */
public final class TelnetManager {
    private static final int TIMEOUT_MS = 3000;
    private static final TelnetManager INSTANCE = new TelnetManager();

    private TelnetManager() {
    }

    public static TelnetManager getInstance() {
        return INSTANCE;
    }

    /** Success trace: "ip:port connected in N ms"; failure trace: "ip:port " and the error. */
    public void telnet(InetAddress address, String port, TelnetCallback callback) {
        if (address == null) {
            callback.onFailure("unknown host:" + port);
            return;
        }
        String target = address.getHostAddress() + ":" + port;
        long start = System.currentTimeMillis();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, Integer.parseInt(port)), TIMEOUT_MS);
            callback.onSuccess(target + " connected in " + (System.currentTimeMillis() - start) + " ms");
        } catch (Exception e) {
            callback.onFailure(target + " " + e);
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
                // nothing to close
            }
        }
    }
}
