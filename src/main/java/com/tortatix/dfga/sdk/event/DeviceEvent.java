/*
 * Builds and sends an error report that skips local storage: the constructor adds a device error
 * code and a snapshot of all task info to the caller's extras, and handleEvent2 then wraps a
 * device description and the event fields into one JSON payload. That payload goes straight to
 * UploadManager.uploadJson. Because getType returns null, BaseEvent.complete applies neither its
 * event nor its log gate to this class, and BaseEvent.getTaskInfo looks up device task info for it
 * instead of validating a regular task.
 */
package com.tortatix.dfga.sdk.event;

import android.content.Context;

import com.brimemex.framework.base.device.DeviceUtils;
import com.tortatix.dfga.sdk.model.Event;
import com.tortatix.dfga.sdk.model.EventRecord;
import com.tortatix.dfga.sdk.event.base.BaseEvent;
import com.tortatix.dfga.sdk.core.DeviceInfo;
import com.tortatix.dfga.sdk.core.TaskManager;
import com.tortatix.dfga.sdk.json.JsonUtil;
import com.tortatix.dfga.sdk.upload.UploadManager;
import com.tortatix.dfga.sdk.utils.AppUtils;
import com.tortatix.dfga.sdk.utils.NetUtils;
import com.tortatix.dfga.sdk.utils.PhoneUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DeviceEvent extends BaseEvent {
    private String message;
    private Map<String,String> extras;

    public DeviceEvent(Context context, int taskId, String key, String msg,
                       Map<String,String> ext) {
        super(context, taskId, key);
        this.message = msg;

        // A null map is replaced by a new one; a map passed in is written to in place, so the
        // caller sees the two added keys.
        if (ext == null) {
            ext = new HashMap<>();
        }
        this.extras = ext;
        this.extras.put("miitErrorCode", DeviceUtils.getCoreMiitErrorCode(context));
        this.extras.put("taskInfo", TaskManager.getInstance().getAllTaskInfo());
    }

    private Map<String,Object> buildEventBody(Event event) {
        Map<String,Object> body = new HashMap<>();

        // Only an EventRecord supplies fields; for any other Event the body stays empty and is
        // still sent under "event".
        if (event instanceof EventRecord) {
            EventRecord stub = (EventRecord) event;
            body.put("aid", stub.getAid());
            body.put("chn", stub.getChn());
            body.put("code", stub.getCode());
            // The extras map, including the added error code and task info, travels under "hint".
            body.put("hint", this.extras);
            body.put("msg", this.message);
            body.put("snid", stub.getSnid());
            body.put("tid", stub.getTid());
            body.put("ts", stub.getTs());
            body.put("tvn", stub.getTvn());
            body.put("vc", AppUtils.getVersionCode(context));
            final String oaid = stub.getOaid();
            // oaid is included only when NetUtils.isEmpty rejects it as empty, so an absent id
            // leaves the key out instead of sending a blank.
            if (!NetUtils.isEmpty(oaid)) {
                body.put("oaid", String.valueOf(oaid));
            }
        }
        return body;
    }

    private Map<String, String> buildDeviceInfo() {
        Map<String, String> device = new HashMap<>();
        device.put("dmd", PhoneUtils.getModel());
        device.put("dss", PhoneUtils.getScreenSize());
        device.put("dtp", PhoneUtils.getManufacturer());
        // The literal "NULL" marks a value that is not collected, the same marker used elsewhere
        // in these events.
        device.put("jb", "NULL");
        device.put("os", PhoneUtils.getOsVersion());
        device.put("pn", context.getPackageName());
        device.put("sdk", "2.13.0");
        device.put("udid", PhoneUtils.getUdid(context, DeviceInfo.getPrimaryIdSource(context),
                DeviceInfo.getSecondaryIdSource(context)));
        device.put("lag", Locale.getDefault().toString());
        return device;
    }

    @Override
    protected String getType() {
        // Null matches neither "1" nor "2" in BaseEvent.complete, so no gate can stop this event.
        return null;
    }

    @Override
    protected String getCode(int sendMode) {
        return null;
    }

    @Override
    protected void handleEvent2(Event event) {
        Map<String, Object> map = new HashMap<>();
        map.put("device", buildDeviceInfo());
        map.put("event", buildEventBody(event));
        final String json = JsonUtil.toJson(map);
        // Uploaded at once; unlike MapEvent, nothing is saved to EventStore.
        UploadManager.getInstance().uploadJson(context, json);
    }

    @Override
    protected String getSign() {
        return null;
    }
}
