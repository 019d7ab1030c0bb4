/*
 * A process-wide entry point that turns caller requests into events and feeds them to one
 * EventDispatcher, started when the singleton is created. Each send method builds a concrete event
 * with its builder, tags it "tag_request" and calls enqueue. startDeviceReport can add a single
 * scheduled task that periodically captures memory, storage, battery, sensor, hook-detection and
 * installed-app flags. It enqueues each capture as a MapEvent of priority 2.
 */
package com.tortatix.dfga.sdk.event;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tortatix.dfga.sdk.event.impl.CommonEvent;
import com.tortatix.dfga.sdk.event.impl.DetailEvent;
import com.tortatix.dfga.sdk.event.impl.TimedEvent;
import com.tortatix.dfga.sdk.event.base.BaseEvent;
import com.tortatix.dfga.sdk.core.DeviceInfo;
import com.tortatix.dfga.sdk.core.queue.EventDispatcher;
import com.tortatix.dfga.sdk.utils.AppUtils;
import com.tortatix.dfga.sdk.utils.DfgaLog;
import com.tortatix.dfga.sdk.utils.HardwareInfo;
import com.tortatix.dfga.sdk.utils.MemoryUtils;
import com.tortatix.dfga.sdk.utils.StorageUtils;
import com.tortatix.dfga.sdk.utils.XposedDetector;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RequestManager {
	
	private final EventDispatcher dispatcher;
    private ScheduledExecutorService scheduler;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private RequestManager() {
        this.dispatcher = new EventDispatcher();
        this.dispatcher.start();
    }

    /**
     * The nested Holder class is initialised by the JVM on first access, so the instance and its
     * dispatcher are created once, lazily.
     */
    public static RequestManager getInstance() {
        return Holder.INSTANCE;
    }

    public  void startDeviceReport(Context context) {
        // Only the first call that gets a positive interval creates a scheduler; later calls
        // return here.
        if (scheduler != null) {
            //already started
            return;
        }
        int reportInterval = DeviceInfo.getDeviceReportInterval(context);
        // A non-positive interval leaves scheduler null, so a later call can still start
        // reporting.
        if (reportInterval <= 0) {
            return;
        }
        final Context ctx = context;
        // The task id is read once, and every later capture reuses it.
        final int deviceTaskId = DeviceInfo.getDeviceTaskId(context);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Map<String, String> items = new HashMap<>();
                items.put("ummr", String.valueOf(MemoryUtils.getUsedMemory(ctx)));
                items.put("fmmr", String.valueOf(MemoryUtils.getFreeMemory(ctx)));

                //not collected
                items.put("ammr", "NULL");
                items.put("iammr", "NULL");

                items.put("udisk", String.valueOf(StorageUtils.getUsedDisk()));
                items.put("fdisk", String.valueOf(StorageUtils.getFreeDisk()));
                // Battery level divided by 100 with four decimals, so 85 gives "0.8500". The
                // decimal separator is always a point.
                items.put("rtbatt", String.format(Locale.US, "%.4f", HardwareInfo.getBatteryLevel(ctx) / 100.0));
                items.put("chg", HardwareInfo.isCharging(ctx) ? "1" : "0");
                items.put("temp", String.valueOf(HardwareInfo.getBatteryTemperature(ctx)));
                items.put("bth", HardwareInfo.hasBluetooth(ctx) ? "1" : "0");
                items.put("ssc", String.valueOf(HardwareInfo.getSensorCount(ctx)));
                items.put("prox", HardwareInfo.hasProximitySensor(ctx) ? "1" : "0");
                items.put("step", HardwareInfo.hasStepCounter(ctx) ? "1" : "0");
                items.put("acclrm", HardwareInfo.hasAccelerometer(ctx) ? "1" : "0");
                items.put("gyro", HardwareInfo.hasGyroscope(ctx) ? "1" : "0");
                items.put("mag", HardwareInfo.hasMagnetometer(ctx) ? "1" : "0");
                items.put("facid", HardwareInfo.hasFaceId(ctx) ? "1" : "0");
                items.put("tchid", HardwareInfo.hasFingerprint(ctx) ?  "1" : "0");
                items.put("torch", HardwareInfo.hasTorch(ctx) ? "1" : "0");
                // "1" if any one of the four checks finds a sign of the hooking framework.
                items.put("xposed", (XposedDetector.hasXposedBridge() || XposedDetector.hasXposedInstaller()
                        || XposedDetector.hasXposedHooks() || XposedDetector.hasXposedFiles()) ? "1" : "0");
                items.put("wba", AppUtils.isAppInstalled(ctx, "com.sina.weibo") ? "1" : "0");
                items.put("qqa", AppUtils.isAppInstalled(ctx, "com.tencent.mobileqq") ? "1" : "0");
                items.put("wca", AppUtils.isAppInstalled(ctx, "com.tencent.mm") ? "1" : "0");

                // Priority 2 and send mode 1; the key is not "getemn", so MapEvent also adds the
                // error code.
                MapEvent event = new MapEvent.Builder()
                        .setContext(ctx)
                        .setTaskId(deviceTaskId)
                        .setEventKey("deviceBaseData")
                        .setParams(items)
                        .setFlag(2)
                        .setSendMode(1).build();
                RequestManager.this.enqueue(event.setTag("tag_request"));
            }
        };

        scheduler = Executors.newSingleThreadScheduledExecutor();
        // A zero delay gives the first capture right away, then one every reportInterval seconds,
        // e.g. 300 gives one every five minutes.
        scheduler.scheduleAtFixedRate(r, 0, reportInterval, TimeUnit.SECONDS);
    }

    public void sendTimedEvent(Context context, String groupId, int taskId, String appId, String key, String idx, int sendMode) {
        TimedEvent.Builder builder = new TimedEvent.Builder()
                .setContext(context).setGroupId(groupId).setTaskId(taskId).setEventKey(appId).setKey(key).setIndex(idx);
        builder.setSendMode(sendMode);
        enqueue(builder.build().setTag("tag_request"));
    }

    public void sendEvent(Context context, int taskId, String appId,
                          Map<String, String> items, int level) {
        // Passes send mode 0, so complete() wraps handling in SessionTracker start and end calls;
        // the builder default of 1 is never used here.
        sendEventWithFlag(context, taskId, appId, items, level, 0);
    }

    public void sendEventWithFlag(Context context, int taskId, String appId,
                                   Map<String, String> items, int level, int sendMode) {
        MapEvent.Builder builder = new MapEvent.Builder().setContext(context).setTaskId(taskId)
                .setEventKey(appId).setParams(items).setFlag(level).setSendMode(sendMode);;
        MapEvent event = builder.build();
        enqueue(event.setTag("tag_request"));
    }

    public void sendErrorEvent(Context context, int taskId, String errorCode, String message, Map<String,String> extra) {
        // In debug builds an empty code throws; otherwise it is only logged and the event is still
        // built.
        if (TextUtils.isEmpty(errorCode)) {
            if (DfgaLog.isDebugEnabled()){
                throw new NullPointerException("error code can't be null!!!");
            } else {
                DfgaLog.errorLog("error code can't be null!!!");
            }
        }
        DeviceEvent event = new DeviceEvent(context, taskId, errorCode, message, extra);
        // Code 2004 gets priority 1, ahead of the default 2.
        if (!TextUtils.isEmpty(errorCode) && errorCode.equals(String.valueOf(2004))) {
            event.setPriority(1);
        }
        enqueue(event.setTag("tag_request"));
    }

    public void sendCodedEvent(Context context, int taskId, String appId,
                               String groupId, String key, String value, String idx,
                               Map<String, String> items, int sendMode) {
        DetailEvent.Builder builder = new DetailEvent.Builder()
                .setContext(context).setTaskId(taskId).setEventKey(appId);
        builder.setGroupId(groupId).setKey(key).setValue(value).setIndex(idx);
        builder.setParams(items);
        builder.setSendMode(sendMode);

        enqueue(builder.build().setTag("tag_request"));
    }

    /**
     * Builds a log event and adds it to the dispatch queue.
     */
    public void sendLogEvent(Context context, int taskId, String appId, String data, int level, Map<String, String> logKey, int sendMode) {
        CommonEvent.Builder builder = new CommonEvent.Builder()
                .setContext(context).setTaskId(taskId).setEventKey(appId).setData(data).setLevel(level)
                .setParams(logKey).setSendMode(sendMode);

        enqueue(builder.build().setTag("tag_request"));
    }
    /**
     * Adds a Event to the dispatch queue.
     * @param event Event to process
     */
    public void enqueue(final BaseEvent event) {
        dispatcher.add(event);
    }

    /**
     * Holds the singleton so it is built on first use of getInstance.
     */
    private static class Holder {
        private static final RequestManager INSTANCE = new RequestManager();
    }
}
