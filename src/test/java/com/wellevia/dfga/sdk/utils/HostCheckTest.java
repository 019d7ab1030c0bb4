/*
 * Checks two helpers against a real socket and a real gzip stream. telnetCheck takes a
 * comma-separated list of ip:port entries, probes only the first with a TCP connect, and returns
 * JSON whose gtel field traces the outcome. gzipCompress must give bytes that GZIPInputStream
 * reads back to the input, and gzipSize must agree on their length.
 */
package com.wellevia.dfga.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class HostCheckTest {

    @Test
    public void telnetCheckProbesTheFirstIpPortAndReportsTheTrace() throws Exception {
        // Port 0 lets the OS choose a free port, and the socket stays open for the whole block, so
        // the probe finds a listener there and the trace reads "connected in".
        try (ServerSocket open = new ServerSocket(0)) {
            String result = HostCheck.telnetCheck("127.0.0.1:" + open.getLocalPort() + ",10.0.0.1:80");
            String trace = new JSONObject(result).getString("gtel");
            assertTrue(trace, trace.startsWith("127.0.0.1:" + open.getLocalPort() + " connected in "));
        }
        // The port is bound and released at once, so nothing listens on it and the connect is
        // refused, which puts java.net.ConnectException in the trace.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String failed = HostCheck.telnetCheck("127.0.0.1:" + closed);
        assertTrue(failed, failed.startsWith("{\"gtel\":\"127.0.0.1:" + closed + " java.net.ConnectException"));
        // A host name, a port above 65535 and an empty list each give "{}", with no gtel entry at
        // all.
        assertEquals("{}", HostCheck.telnetCheck("localhost:80"));
        assertEquals("{}", HostCheck.telnetCheck("127.0.0.1:70000"));
        assertEquals("{}", HostCheck.telnetCheck(""));
    }

    @Test
    public void gzipCompressGivesExactlyTheGzipStream() throws Exception {
        String text = "{\"event\":\"login\",\"uid\":\"42\"}";
        byte[] gz = GzipUtils.gzipCompress(text);
        assertEquals(gz.length, GzipUtils.gzipSize(text));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz));
        byte[] buf = new byte[256];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        assertArrayEquals(text.getBytes(), out.toByteArray());
        // An empty string compresses to zero bytes, not to a gzip stream with only a header.
        assertEquals(0, GzipUtils.gzipCompress("").length);
    }
}
