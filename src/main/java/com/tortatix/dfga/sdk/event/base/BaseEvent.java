/*
 * Base for queued events: it holds the task, key, priority and send mode, orders events in the
 * queue and turns each one into an EventRecord. The constructors chain, defaulting priority to 2
 * and send mode to 1. complete() builds the record through buildEvent, which resolves and checks
 * the task info and signs the record. It then checks the network gate for the subclass type and
 * passes the record to the subclass's handleEvent2. Subclasses supply the type, code, data
 * (getSign) and the handling step.
 */
package com.tortatix.dfga.sdk.event.base;

import android.content.Context;
import android.text.TextUtils;

import com.tortatix.dfga.sdk.model.Event;
import com.tortatix.dfga.sdk.model.EventRecord;
import com.tortatix.dfga.sdk.model.TaskInfo;
import com.tortatix.dfga.sdk.control.NetworkGate;
import com.tortatix.dfga.sdk.storage.EventStore;
import com.tortatix.dfga.sdk.event.DeviceEvent;
import com.tortatix.dfga.sdk.core.DeviceInfo;
import com.tortatix.dfga.sdk.core.ErrorReporter;
import com.tortatix.dfga.sdk.core.IdProvider;
import com.tortatix.dfga.sdk.core.TaskManager;
import com.tortatix.dfga.sdk.core.track.SessionTracker;
import com.tortatix.dfga.sdk.core.queue.EventDispatcher;
import com.tortatix.dfga.sdk.utils.AppUtils;
import com.tortatix.dfga.sdk.utils.DfgaLog;
import com.wellevia.dfga.sdk.utils.HashUtils;
import com.tortatix.dfga.sdk.utils.NetUtils;
import com.tortatix.dfga.sdk.utils.PhoneUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Ordered by priority, then by the sequence that setSequence assigns.
 */
public abstract class BaseEvent<T> implements Comparable {

    protected Context context;
    private Object tag;
    private int taskId;
    protected String eventKey;
    private Integer sequence;
    private EventDispatcher requestQueue;
    private boolean canceled = false;
    protected int priority = 2;
    protected int sendMode = 1;

    public BaseEvent(Context context, int taskId, String key) {
        this(context, taskId, key, 2);
    }

    public BaseEvent(Context context, int taskId, String key, int priority) {
        this(context, taskId, key, priority, 1);
    }

    public BaseEvent(Context context, int taskId, String key, int priority, int sendMode) {
        // Only the application context is kept, so a queued event does not hold on to a
        // shorter-lived context.
        this.context = context.getApplicationContext();
        this.taskId = taskId;
        this.eventKey = key;
        this.priority = priority;
        this.sendMode = sendMode;
    }

    /**
     * For example, priorities 1 and 2 give 1 - 2 = -1, so the priority 1 event is taken first.
     */
    public int compareWith(BaseEvent<T> other) {
        int left = this.getPriority();
        int right = other.getPriority();
        DfgaLog.debug("tag_request", "compareTo() this: " + this + ", other: " + other);
        // Lower priority values are sorted to the front.
        // Equal priorities are sorted by sequence number to provide FIFO ordering.
        return left == right ? this.sequence - other.sequence : left - right;
    }

	public BaseEvent setTag(Object tag) {
		this.tag = tag;
		return this;
	}

    protected abstract String getType();

    protected abstract String getCode(int sendMode);

    public void setRequestQueue(EventDispatcher queue) {
        requestQueue = queue;
    }

    /**
     * Removes this event from the queue given through setRequestQueue; does nothing if none was
     * set.
     */
    public void cancel(String tag) {
        if (requestQueue != null) {
            requestQueue.remove(this);
        }
    }

    public BaseEvent setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    protected abstract void handleEvent2(Event event);

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    @Override
    public int compareTo(Object other) {
        return compareWith((BaseEvent) other);
    }

    public Event complete() {
        DfgaLog.debug("tag_request", "completeEvent() this: " + this);
        Event event = null;
        // An empty key gives no record, but the session calls still run and null is returned.
        if (!TextUtils.isEmpty(eventKey)) {
            event = buildEvent();
        }
        if (sendMode == 0) {
        	SessionTracker.onSendStart(context);
        }
        // When the matching switch is off, the built record is returned without being handled;
        // other types are not gated.
        if ("1".equals(getType())) {
        	if (NetworkGate.getInstance().isEventDisabled(context)) {
        		return event;
        	}
        } else if ("2".equals(getType())) {
        	if (NetworkGate.getInstance().isLogDisabled(context)) {
        		return event;
        	}
        }
        if (event != null) {
            handleEvent2(event);
        }
        if (sendMode == 0) {
        	SessionTracker.onSendEnd(context);
        }

        return event;
    }

    protected abstract String getSign();

    protected void saveEvent(Event event) {
        if (event instanceof EventRecord) {
            DfgaLog.info("---BaseEvent---DfgaSDK save event begin:" + event);
            boolean ret = EventStore.getInstance().save(context, (EventRecord) event);
            // A failed save is retried once.
            if (!ret) {
                DfgaLog.errorLog("DfgaSDK save event error! try again");
                EventStore.getInstance().save(context, (EventRecord) event);
            }
        }
    }

    /**
     * Subclasses can override this to set the record's url.
     */
    protected String getUrl() {
        return "default_url";
    }

    private TaskInfo getTaskInfo() {
        final TaskInfo taskInfo;
        // Device events take device task info without the validity check; other events report an
        // invalid task through ErrorReporter and get null.
        if (this instanceof DeviceEvent) {
            taskInfo = DeviceInfo.getDeviceTaskInfo(context, taskId);
        } else {
            taskInfo = TaskManager.getInstance().getTaskInfo(context, taskId);
            if (!TaskManager.getInstance().isValid(taskInfo)) {
                Map<String,String> ext = new HashMap<>();
                ext.put("eventKey", this.eventKey);
                ext.put("taskInfo", taskInfo.toString());
                ErrorReporter.report(this.context, "invalid TaskInfo", ext);
                return null;
            }
        }
        return taskInfo;
    }

    protected Event buildEvent() {
        TaskInfo taskInfo = getTaskInfo();
        if (taskInfo == null) {
            DfgaLog.errorLog("invalid taskInfo " + taskId + " eventKey = " + eventKey);
            return null;
        }

        int channel = taskInfo.getChannel();
        int level = taskInfo.getLevel();
        String appId = taskInfo.getAppId();
        String deviceId = PhoneUtils.getDeviceId(context);
        String timestamp = String.valueOf(System.currentTimeMillis());

        // The sum is appended, then key, timestamp and a fixed string, and the whole is hashed;
        // e.g. taskId 5 and channel 3 give "8" first, not "53".
        StringBuilder signSb = new StringBuilder();
        // taskId and channel are added as numbers before being appended
        signSb.append(taskId + channel);
        signSb.append(eventKey);
        signSb.append(timestamp);
        signSb.append("YOUR_SIGN_SALT");
        String signature = HashUtils.hash(signSb.toString());

        String type = getType();
        // The task's level fills the record's level field; the event priority goes in separately.
        String ef = String.valueOf(level);
        String value = getCode(sendMode);
        String ver = AppUtils.getVersionCode(context);
        int subChnid = DeviceInfo.getSubChannelId(context);
        String oaid = IdProvider.getInstance().getOaid(context);

        // An empty task appId falls back to AppUtils.getAppId, and uid and reserved are fixed
        // "NULL".
        EventRecord record = new EventRecord()
                .setChannel(String.valueOf(channel))
                .setUid("NULL")
                .setLevel(ef)
                .setEventKey(eventKey)
                .setData(getSign())
                .setReserved("NULL")
                .setValue(value)
                .setDeviceId(deviceId)
                .setTaskId(String.valueOf(taskId))
                .setAppId(TextUtils.isEmpty(appId) ? AppUtils.getAppId(context) : appId)
                .setTimestamp(timestamp)
                .setSignature(signature)
                .setType(type)
                .setVersionCode(ver)
                .setOaid(oaid)
                .setUrl(getUrl())
                .setPriority(this.priority)
                .setSendMode(String.valueOf(this.sendMode))
                .setServerId(DeviceInfo.getServerId(context))
                .setRoleId(DeviceInfo.getRoleId(context));
        // The sub-channel, like the native pid below, is set only when positive.
        if (subChnid > 0) {
            record.setSubChannelId(String.valueOf(subChnid));
        }

        String meid = DeviceInfo.getMeid(context);
        // An empty meid is recorded as "NULL".
        if (!NetUtils.isEmpty(meid)) {
            record.setMeid(meid);
        } else {
            record.setMeid("NULL");
        }

        int nativePid = DeviceInfo.getNativePid(context);
        if (nativePid > 0) {
            record.setNativePid(String.valueOf(nativePid));
        }

        return record;
    }

    public int getPriority() {
		return priority;
	}


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BaseEvent{");
        sb.append(", mTaskId=").append(taskId);
        sb.append(", mEventKey='").append(eventKey).append('\'');
        sb.append(", mSequence=").append(sequence);
        sb.append(", mRequestQueue=").append(requestQueue);
        sb.append(", mCanceled=").append(canceled);
        sb.append(", mPriority=").append(priority);
        sb.append('}');
        return sb.toString();
    }
}
