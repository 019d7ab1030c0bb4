/*
 * Holds every field of an event as text plus an int priority, filled through chained setters that
 * each return this. toJson writes each field under its short upload key, toLogString and toString
 * are built from that JSON, and getCode returns the event key. The same JSON is what EventStore
 * saves and what UploadManager sends, and the priority also orders the stored rows.
 */
package com.tortatix.dfga.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record of one event as it is stored and uploaded. Its JSON uses the short keys of the
 * upload format (aid = app id, chn = channel, tid = task id, ts = timestamp, code = event key...).
 */
public class EventRecord implements Event {
    private String channel;
    private String uid;
    private String level;
    private String eventKey;
    private String data;
    private String reserved;
    private String value;
    private String deviceId;
    private String taskId;
    private String appId;
    private String timestamp;
    private String signature;
    private String type;
    private String versionCode;
    private String oaid;
    private String url;
    private String sendMode;
    /**
     * Sub-channel and native pid start as "0" and priority as 2, so these appear in the JSON even
     * when never set; the other fields start null.
     */
    private String subChannelId = "0";
    private String meid;
    private String nativePid = "0";
    private String serverId;
    private String roleId;
    private int priority = 2;

    public EventRecord setChannel(String channel) { this.channel = channel; return this; }
    public EventRecord setUid(String uid) { this.uid = uid; return this; }
    public EventRecord setLevel(String level) { this.level = level; return this; }
    public EventRecord setEventKey(String eventKey) { this.eventKey = eventKey; return this; }
    public EventRecord setData(String data) { this.data = data; return this; }
    public EventRecord setReserved(String reserved) { this.reserved = reserved; return this; }
    public EventRecord setValue(String value) { this.value = value; return this; }
    public EventRecord setDeviceId(String deviceId) { this.deviceId = deviceId; return this; }
    public EventRecord setTaskId(String taskId) { this.taskId = taskId; return this; }
    public EventRecord setAppId(String appId) { this.appId = appId; return this; }
    public EventRecord setTimestamp(String timestamp) { this.timestamp = timestamp; return this; }
    public EventRecord setSignature(String signature) { this.signature = signature; return this; }
    public EventRecord setType(String type) { this.type = type; return this; }
    public EventRecord setVersionCode(String versionCode) { this.versionCode = versionCode; return this; }
    public EventRecord setOaid(String oaid) { this.oaid = oaid; return this; }
    public EventRecord setUrl(String url) { this.url = url; return this; }
    public EventRecord setSendMode(String sendMode) { this.sendMode = sendMode; return this; }
    public EventRecord setSubChannelId(String subChannelId) { this.subChannelId = subChannelId; return this; }
    public EventRecord setMeid(String meid) { this.meid = meid; return this; }
    public EventRecord setNativePid(String nativePid) { this.nativePid = nativePid; return this; }
    public EventRecord setServerId(String serverId) { this.serverId = serverId; return this; }
    public EventRecord setRoleId(String roleId) { this.roleId = roleId; return this; }
    public EventRecord setPriority(int priority) { this.priority = priority; return this; }

    /**
     * These getters are named after the JSON keys they feed, e.g. getTvn returns the version code
     * written as "tvn".
     */
    public String getAid() { return appId; }
    public String getChn() { return channel; }
    public String getSnid() { return subChannelId; }
    public String getTid() { return taskId; }
    public String getTs() { return timestamp; }
    public String getTvn() { return versionCode; }
    public String getOaid() { return oaid; }
    public int getPriority() { return priority; }

    @Override
    public String getCode() {
        return eventKey;
    }

    public JSONObject toJson() {
        // JSONObject.put with a null value stores nothing, so fields left unset are absent from
        // the JSON rather than written as null; EventFilter's check of "sign" relies on an unset
        // signature reading as "".
        JSONObject json = new JSONObject();
        try {
            json.put("aid", appId).put("chn", channel).put("snid", subChannelId).put("tid", taskId)
                    .put("ts", timestamp).put("tvn", versionCode).put("code", eventKey).put("uid", uid)
                    .put("lv", level).put("data", data).put("rsv", reserved).put("val", value)
                    .put("did", deviceId).put("sign", signature).put("type", type).put("oaid", oaid)
                    .put("url", url).put("sm", sendMode).put("pri", priority).put("meid", meid)
                    .put("npid", nativePid).put("svid", serverId).put("rid", roleId);
        } catch (JSONException e) {
            // put only throws for a null name or a non-finite number, which these fixed keys and
            // values cannot produce, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toLogString() {
        return toJson().toString();
    }

    @Override
    public String toString() {
        // For a record with nothing set, the JSON part holds only snid, npid and pri.
        return "EventRecord" + toLogString();
    }
}
