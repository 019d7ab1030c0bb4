/*
 * Builds a timed step. The event's creation time is captured in a field, and its code is the gap
 * between that time and a start time kept per group id in a static map shared by all timed events.
 * A group's start is set by the first of its events whose code is computed. Parameters and value
 * are passed as null, so the signature holds only gid, key and idx.
 */
package com.tortatix.dfga.sdk.event.impl;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Timed event (type "1"): a step of a group; its value is the time in ms since the group's first
 * step was sent. The rest is a coded event's, without parameters.
 */
public final class TimedEvent extends DetailEvent {
    /**
     * Keyed by group id, with a null id stored under ""; nothing in this class removes entries.
     */
    private static final Map<String, Long> GROUP_START = new ConcurrentHashMap<>();

    private final long time = System.currentTimeMillis();
    private final String groupId;

    private TimedEvent(Builder builder) {
        super(builder.context, builder.taskId, builder.eventKey, builder.sendMode, builder.groupId, builder.key,
                builder.index, null, null);
        this.groupId = builder.groupId == null ? "" : builder.groupId;
    }

    @Override
    protected String getCode(int sendMode) {
        // Example: the first step of group "g", built at t=1000 ms, finds no start, records 1000
        // and returns "0"; a step built at t=1750 then returns "750".
        Long start = GROUP_START.get(groupId);
        if (start == null) {
            GROUP_START.put(groupId, time);
            start = time;
        }
        return String.valueOf(time - start);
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
