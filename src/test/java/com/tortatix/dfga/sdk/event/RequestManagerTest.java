/*
 * Sends analytics events through the RequestManager singleton and reads what a local UploadServer
 * receives. The upload URL reaches the code through the dfga.upload.url system property, set in
 * setUp and cleared in tearDown. Because RequestManager and EventStore are shared singletons,
 * setUp clears EventStore's helper and shuts down any scheduler left by an earlier test. Bodies
 * are found by waiting for a substring, then parsed as JSON and checked field by field. Cases
 * cover coded events, error reports, device reports, unknown tasks, disabled events and storage
 * while the server is down.
 */
package com.tortatix.dfga.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;

import com.tortatix.dfga.sdk.storage.EventStore;
import com.wellevia.dfga.sdk.utils.HashUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import stubs.dfga.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    private Application app;
    private UploadServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The store's helper is cleared at the start of each test.
        ReflectionHelpers.setField(EventStore.getInstance(), "helper", null);
        // a device report an earlier test's app start scheduled (the evdavan analytics start it) is not this app's
        java.util.concurrent.ScheduledExecutorService scheduler =
                ReflectionHelpers.getField(RequestManager.getInstance(), "scheduler");
        // shutdownNow cancels the pending report, and nulling the field leaves no scheduler behind
        // for this test.
        if (scheduler != null) {
            scheduler.shutdownNow();
            ReflectionHelpers.setField(RequestManager.getInstance(), "scheduler", null);
        }
        server = new UploadServer();
        // Each test gets a new server, so the property is set after the server exists.
        System.setProperty("dfga.upload.url", server.url());
    }

    @After
    public void tearDown() {
        System.clearProperty("dfga.upload.url");
        // The disabled flag is cleared even when a test never set it, so it cannot carry into the
        // next test.
        System.clearProperty("dfga.event.disabled");
        server.stop();
    }

    /**
     * Pairs consecutive arguments as key and value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** The record with the code from an uploaded {"events":[...]} body. */
    private JSONObject record(String code) throws Exception {
        // Waits up to 10000 ms for a body holding the code, and fails if none arrives. It returns
        // the event with that exact code, or throws AssertionError with the body when the
        // substring matched only elsewhere.
        String body = server.await("\"code\":\"" + code + "\"", 10000);
        assertNotNull("no upload of " + code, body);
        JSONArray events = new JSONObject(body).getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            if (code.equals(events.getJSONObject(i).getString("code"))) return events.getJSONObject(i);
        }
        throw new AssertionError(body);
    }

    @Test
    public void eventsGoThroughTheDispatcherToTheUploadServerWithTheirFields() throws Exception {
        RequestManager rm = RequestManager.getInstance();
        rm.sendEvent(app, 1, "login", map("uid", "42"), 2);
        rm.sendCodedEvent(app, 2, "shop", "g1", "buy", "99", "3", map("item", "sword"), 1);
        rm.sendTimedEvent(app, "boot", 1, "stage", "splash", "1", 1);
        rm.sendLogEvent(app, 1, "crash", "trace", 1, map("scene", "battle"), 1);

        JSONObject login = record("login");
        // Record fields arrive as strings, so even numbers are compared as text.
        assertEquals("1", login.getString("tid"));
        assertEquals("1", login.getString("chn"));
        assertEquals("1", login.getString("lv"));
        assertEquals("1", login.getString("type"));
        assertEquals("0", login.getString("sm"));
        assertEquals(app.getPackageName(), login.getString("aid"));
        assertEquals("NULL", login.getString("meid"));
        JSONObject data = new JSONObject(login.getString("data"));
        assertEquals("42", data.getString("uid"));
        assertTrue(data.has("miitErrorCode"));
        // The sign hashes (1 + 1), that is "2", then the code, then the record's own ts, then a
        // fixed suffix; the test therefore recomputes it from the uploaded timestamp.
        assertEquals(HashUtils.hash((1 + 1) + "login" + login.getString("ts") + "YOUR_SIGN_SALT"), login.getString("sign"));

        JSONObject shop = record("shop");
        assertEquals("99", shop.getString("val"));
        assertEquals("2", shop.getString("lv"));
        JSONObject shopData = new JSONObject(shop.getString("data"));
        assertEquals("sword", shopData.getString("item"));
        assertEquals("g1", shopData.getString("gid"));
        // The timed event is found by its stage code and carries val "0".
        assertEquals("0", record("stage").getString("val"));
        JSONObject crash = record("crash");
        // The log event goes out with type "2" and its text as val.
        assertEquals("2", crash.getString("type"));
        assertEquals("trace", crash.getString("val"));

        // Error reports have another shape, with device and event objects and a hint, so the body
        // is awaited by its message text rather than through record.
        rm.sendErrorEvent(app, 1, "2004", "net down", map("host", "h1"));
        JSONObject error = new JSONObject(server.await("\"net down\"", 10000));
        assertEquals("2.13.0", error.getJSONObject("device").getString("sdk"));
        assertEquals(app.getPackageName(), error.getJSONObject("device").getString("pn"));
        JSONObject ev = error.getJSONObject("event");
        assertEquals("2004", ev.getString("code"));
        assertEquals("1", ev.getString("tid"));
        assertEquals("h1", ev.getJSONObject("hint").getString("host"));
        // The hint's taskInfo holds the task's string form, checked by its prefix.
        assertTrue(ev.getJSONObject("hint").getString("taskInfo").contains("TaskInfo{taskId=1, channel=1, level=1"));
    }

    @Test
    public void deviceReportSendsMemoryDiskBatterySensorsAndInstalledApps() throws Exception {
        // The device is prepared before the report: an installed package, battery capacity 85,
        // charging status, and a sticky battery broadcast with temperature 315.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
        BatteryManager bm = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(bm).setLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 85);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 315));

        RequestManager.getInstance().startDeviceReport(app);

        JSONObject report = record("deviceBaseData");
        assertEquals("1", report.getString("tid"));
        assertEquals("2", report.getString("pri"));
        JSONObject data = new JSONObject(report.getString("data"));
        for (String key : "ummr,fmmr,ammr,iammr,udisk,fdisk,bth,ssc,prox,step,acclrm,gyro,mag,facid,tchid,torch,xposed,qqa,miitErrorCode".split(",")) {
            assertTrue(key, data.has(key));
        }
        // Capacity 85 becomes "0.8500" with four decimals; temperature 315, in tenths of a degree,
        // becomes "31", so the division truncates.
        assertEquals("0.8500", data.getString("rtbatt"));
        assertEquals("1", data.getString("chg"));
        assertEquals("31", data.getString("temp"));
        assertEquals("0", data.getString("xposed"));
        // wca reads 1 after the package installed above, while wba stays 0.
        assertEquals("1", data.getString("wca"));
        assertEquals("0", data.getString("wba"));
    }

    @Test
    public void deviceReportBatteryUsesAPointUnderACommaLocale() throws Exception {
        // The default becomes a locale that writes decimals with a comma, and finally restores it;
        // the value must still be "0.8500".
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            BatteryManager bm = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
            shadowOf(bm).setLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 85);
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 315));

            RequestManager.getInstance().startDeviceReport(app);

            JSONObject data = new JSONObject(record("deviceBaseData").getString("data"));
            assertEquals("0.8500", data.getString("rtbatt"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void eventOfUnknownTaskIsDroppedAndReportedAsInvalidTaskInfo() throws Exception {
        // Task 99 has no task info, so the event is not uploaded; an "invalid TaskInfo" report
        // carries the event key in its hint instead.
        RequestManager.getInstance().sendEvent(app, 99, "ghost", null, 2);
        JSONObject report = new JSONObject(server.await("invalid TaskInfo", 10000)).getJSONObject("event");
        assertEquals("invalid TaskInfo", report.getString("code"));
        assertEquals("ghost", report.getJSONObject("hint").getString("eventKey"));
        // Every body received so far is checked, so the ghost code was never uploaded.
        for (String body : server.received()) assertTrue(body, !body.contains("\"code\":\"ghost\""));
    }

    @Test
    public void disabledEventsAreNotSentButErrorReportsAre() throws Exception {
        // With the disabled flag set, the error report is still sent; once it arrives, no body
        // received by then contains the muted event.
        System.setProperty("dfga.event.disabled", "true");
        RequestManager.getInstance().sendEvent(app, 1, "muted", null, 2);
        RequestManager.getInstance().sendErrorEvent(app, 1, "2001", "still reported", null);
        assertNotNull(server.await("still reported", 10000));
        for (String body : server.received()) assertTrue(body, !body.contains("muted"));
    }

    @Test
    public void eventsStayStoredWhileTheServerIsDownAndGoOutWithTheNextSend() throws Exception {
        // While down, the server rejects uploads; the test polls the store for up to 10 s until
        // the event is kept, then expects exactly one.
        server.down = true;
        RequestManager.getInstance().sendEvent(app, 1, "offline", null, 2);
        long end = System.currentTimeMillis() + 10000;
        while (EventStore.getInstance().load(app, 10).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(1, EventStore.getInstance().load(app, 10).size());

        server.down = false;
        // Once the server is back, the next send also carries the stored event, and the store then
        // empties within 10 s.
        RequestManager.getInstance().sendEvent(app, 1, "online", null, 2);
        record("online");
        record("offline");
        end = System.currentTimeMillis() + 10000;
        while (!EventStore.getInstance().load(app, 10).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(EventStore.getInstance().load(app, 10).isEmpty());
    }
}
