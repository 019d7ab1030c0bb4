package com.tortatix.dfga.sdk.event.impl;

import android.content.Context;

import com.tortatix.dfga.sdk.event.base.BaseEvent;
import com.tortatix.dfga.sdk.json.JsonUtil2;
import com.tortatix.dfga.sdk.model.Event;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Timed event (type "1"): a step of a group; its value is the time in ms since the group's first
 * step was sent.
 */
public final class TimedEvent extends BaseEvent {
    private static final Map<String, Long> GROUP_START = new ConcurrentHashMap<>();

    private final long time = System.currentTimeMillis();
    private final String groupId;
    private final Map<String, String> sign = new HashMap<>();

    private TimedEvent(Builder builder) {
        super(builder.context, builder.taskId, builder.eventKey, 2, builder.sendMode);
        this.groupId = builder.groupId == null ? "" : builder.groupId;
        sign.put("gid", builder.groupId);
        sign.put("key", builder.key);
        sign.put("idx", builder.index);
    }

    @Override
    protected String getType() {
        return "1";
    }

    @Override
    protected String getCode(int sendMode) {
        Long start = GROUP_START.get(groupId);
        if (start == null) {
            GROUP_START.put(groupId, time);
            start = time;
        }
        return String.valueOf(time - start);
    }

    @Override
    protected void handleEvent2(Event event) {
        saveEvent(event);
    }

    @Override
    protected String getSign() {
        return JsonUtil2.mapToJson(sign);
    }

    public static class Builder {
        private Context context;
        private String groupId;
        private int taskId;
        private String eventKey;
        private String key;
        private String index;
        private int sendMode = 1;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder setTaskId(int taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder setEventKey(String eventKey) {
            this.eventKey = eventKey;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setIndex(String index) {
            this.index = index;
            return this;
        }

        public Builder setSendMode(int sendMode) {
            this.sendMode = sendMode;
            return this;
        }

        public TimedEvent build() {
            return new TimedEvent(this);
        }
    }
}
