/*
 * Runs DownloadHelper against RangeFileServer, a local HTTP server that serves byte arrays with
 * range support, an optional per-chunk delay and a log of requests. Arg supplies the mirrors,
 * destination and MD5, with up to 4 threads, and OnComplete releases a latch the tests wait on.
 * One download goes through CreateDownloader, then StartDownLoad, a HEAD and ranged GETs into
 * slice files, then the final file, the MD5 check and OnComplete. A notification is posted when
 * the process is in the background. The library keeps its context and managers in static fields
 * and reads the player's currentActivity, so setUp resets both first.
 */
package com.zeus.zeusnativedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;
import com.zeus.androidkeepalive.KeepAliveManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.fileserver.RangeFileServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RangeFileServer server;
    private Activity activity;

    /** What the game hands to CreateDownloader. */
    static class Arg implements IDownloadArg {
        /**
         * Mirrors, tried in order; one that is missing or refuses connections is skipped.
         */
        String[] urls;
        String dest;
        String md5;
        /**
         * Counted down exactly once by OnComplete, so await returns when the download ends either
         * way.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on a download thread and read by the test, hence volatile; null means OnComplete
         * has not run.
         */
        volatile Boolean result;

        public String[] GetSourceUrls() { return urls; }
        public String GetDestPath() { return dest; }
        public String GetSucNotificationStr() { return "Download finished"; }
        public String GetFailNotificationStr() { return "Download failed"; }
        public boolean GetIsGroupTask() { return false; }
        /**
         * Multi-threaded with a limit of 4, which is why at least four ranged GETs are expected.
         */
        public boolean GetIsMultiThread() { return true; }
        public int GetThreadLimit() { return 4; }
        public boolean IsLimitSpeed() { return false; }
        /**
         * -1 by default; one test overrides it with the real size.
         */
        public long GetTargetSize() { return -1; }
        public int GetCheckAlgorithmType() { return CheckAlgorithmType.Md5; }
        public String GetMD5() { return md5; }
        public int GetCRC32() { return 0; }
        public boolean GetSplitFile() { return false; }
        public long GetFromIndex() { return -1; }
        public long GetToIndex() { return -1; }
        /**
         * Records the result before counting down, so a test sees result set once await returns.
         */
        public void OnComplete(boolean success) { result = success; done.countDown(); }
    }

    @Before
    public void setUp() throws Exception {
        // the libraries keep the game's activity and its services in static fields: start each test afresh
        clearStatics(KeepAliveManager.class, "_instance");
        // Each test builds a new activity, and stale statics would still point at the previous
        // test's context.
        clearStatics(BackgroundUtil.class, "_context", "_activityManager");
        clearStatics(NotificationUtil.class, "_context", "_mgr");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The library takes its context from this static field, so it must be set before
        // CreateDownloader.
        UnityPlayer.currentActivity = activity;
        server = new RangeFileServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsSlicesAbortsResumesAndChecksMd5() throws Exception {
        // 3.5 MiB = 3670016 bytes of random data, with a fixed seed so every run serves the same
        // bytes.
        byte[] data = new byte[3 * 1024 * 1024 + 512 * 1024];
        new Random(7).nextBytes(data);
        server.put("/pack.bin", data);
        // 3 ms per chunk slows the transfer enough to abort part way through.
        server.chunkDelayMillis = 3;
        Arg arg = new Arg();
        arg.urls = new String[]{server.url("/pack.bin")};
        arg.dest = new File(tmp.getRoot(), "res/pack.bin").getPath();
        arg.md5 = md5(data);

        DownloadHelper downloader = DownloadHelper.CreateDownloader(arg);
        downloader.StartDownLoad();
        // Aborts once more than 512 KiB have arrived, waits until the abort has finished, then
        // gives the threads 200 ms more to settle.
        waitFor(() -> downloader.TotalReceived() > 512 * 1024);
        downloader.Abort();
        waitFor(() -> !downloader.IsAborting());
        Thread.sleep(200);
        assertTrue(downloader.IsAbort());
        // An aborted download reports nothing, writes no final file and keeps its slice files for
        // a resume.
        assertEquals(null, arg.result);
        assertFalse(new File(arg.dest).exists());
        assertTrue(new File(DownloadHelper.getSliceUnitFilePath(arg.dest, 0)).exists());
        // From the slices on disk, the bytes still to fetch lie strictly between 0 and the full
        // 3670016.
        long left = DownloadHelper.CalcRealDownloadSize(arg.dest, data.length);
        assertTrue(left > 0 && left < data.length);

        // resumed while the game is in the background: the result comes as a notification too
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // With no delay the resumed download finishes quickly; the byte counter is read first to
        // measure only the resume.
        server.chunkDelayMillis = 0;
        long sentBefore = server.bytesSent.get();
        downloader.StartDownLoad();
        assertTrue(arg.done.await(30, TimeUnit.SECONDS));

        assertTrue(arg.result);
        assertEquals(arg.md5, CheckAlgorithmUtil.getMD5FromFile(arg.dest));
        // The resume sends less than the whole file, so the downloaded slices were reused.
        assertTrue(server.bytesSent.get() - sentBefore < data.length);
        // The very first request is the HEAD that finds the size before any range is fetched.
        assertTrue(server.requests.get(0).startsWith("HEAD /pack.bin"));
        int ranged = 0;
        for (String r : server.requests) if (r.startsWith("GET /pack.bin bytes=")) ranged++;
        assertTrue(ranged >= 4);
        // After success only the final file remains in res/; the slice files are removed.
        assertEquals(Collections.singletonList(arg.dest), leftovers());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The process was in the background at the end, so the success notification is posted with
        // the app icon.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Download finished", shadowOf(n).getContentTitle());
        assertEquals(com.brimemex.lingxiao.R.mipmap.app_icon, n.getSmallIcon().getResId());
    }

    @Test
    public void missingMirrorIsSkippedAndBadChecksumRetriedOnceThenFails() throws Exception {
        byte[] data = new byte[64 * 1024];
        new Random(3).nextBytes(data);
        server.put("/a.bin", data);
        Arg arg = new Arg();
        // /gone.bin is never added to the server, so after its HEAD the second mirror is used.
        arg.urls = new String[]{server.url("/gone.bin"), server.url("/a.bin")};
        arg.dest = new File(tmp.getRoot(), "a.bin").getPath();
        arg.md5 = "00000000000000000000000000000000";

        DownloadHelper downloader = DownloadHelper.CreateDownloader(arg);
        downloader.StartDownLoad();
        assertTrue(arg.done.await(30, TimeUnit.SECONDS));

        assertFalse(arg.result);
        // This run's TopPriorityError is expected to be 64, and no final file may remain.
        assertEquals(64, downloader.TopPriorityError());
        assertFalse(new File(arg.dest).exists());
        // the second try asks for a fresh copy (past any cache) of the mirror that answered
        int fresh = 0;
        // Exactly one GET carries a "?Time=" query: the single retry of the mirror that answered,
        // so it cannot be served from a cache.
        for (String r : server.requests) if (r.startsWith("GET /a.bin?Time=")) fresh++;
        assertEquals(1, fresh);
        assertTrue(server.requests.contains("HEAD /gone.bin"));
    }

    @Test
    public void aMirrorThatRefusesConnectionsIsSkipped() throws Exception {
        byte[] data = new byte[64 * 1024];
        new Random(1).nextBytes(data);
        server.put("/a.bin", data);
        int closed;
        // A port bound and released at once refuses connections, so the first mirror fails at
        // connect rather than with an HTTP status.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        Arg arg = new Arg() {
            public long GetTargetSize() { return 64 * 1024; }
        };
        arg.urls = new String[]{"http://127.0.0.1:" + closed + "/a.bin", server.url("/a.bin")};
        arg.dest = new File(tmp.getRoot(), "a.bin").getPath();
        arg.md5 = md5(data);

        DownloadHelper.CreateDownloader(arg).StartDownLoad();
        // The shorter 15 s limit catches a hang on the refused mirror.
        assertTrue("download never ended", arg.done.await(15, TimeUnit.SECONDS));

        assertTrue(arg.result);
        assertEquals(arg.md5, CheckAlgorithmUtil.getMD5FromFile(arg.dest));
    }

    @Test
    public void aMissingFileEndsAsMissingFile() throws Exception {
        Arg arg = new Arg();
        arg.urls = new String[]{server.url("/gone.bin")};
        arg.dest = new File(tmp.getRoot(), "gone.bin").getPath();

        DownloadHelper downloader = DownloadHelper.CreateDownloader(arg);
        downloader.StartDownLoad();
        assertTrue(arg.done.await(30, TimeUnit.SECONDS));

        assertFalse(arg.result);
        // A single mirror without the file ends with a failed result and TopPriorityError 16.
        assertEquals(16, downloader.TopPriorityError());
    }

    private java.util.List<String> leftovers() {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Lists the files left in res/, which the first test compares with just the final file.
        for (File f : new File(tmp.getRoot(), "res").listFiles()) out.add(f.getPath());
        return out;
    }

    private void setImportance(int importance) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = activity.getPackageName();
        info.importance = importance;
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    interface Cond { boolean ok(); }

    /**
     * Polls every 5 ms and fails after 30 s rather than blocking the run forever.
     */
    static void waitFor(Cond c) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!c.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        // %02x on a Byte prints its unsigned value, so (byte) -1 gives "ff"; a 16-byte digest
        // becomes 32 lowercase hex characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Sets each named static field to null by reflection; every name must be a static field of c,
     * or getDeclaredField or set throws.
     */
    static void clearStatics(Class<?> c, String... names) throws Exception {
        for (String name : names) {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
