/*
 * Builds a coded event whose code is the given value and whose signature is a JSON object of the
 * parameters plus gid, key and idx. The parent BaseEvent gets a fixed 2 and the send mode, and
 * handleEvent2 passes the built Event to the parent's saveEvent. The package-private constructor
 * lets TimedEvent reuse the signature handling while supplying its own code.
 */
package com.tortatix.dfga.sdk.event.impl;

import android.content.Context;

import com.tortatix.dfga.sdk.event.base.BaseEvent;
import com.tortatix.dfga.sdk.json.JsonUtil;
import com.tortatix.dfga.sdk.model.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * Coded event (type "1"): a value under group, key and index, with parameters. It is stored and
 * uploaded with the other events.
 */
public class DetailEvent extends BaseEvent {
    private final String value;
    /**
     * A new map per event, so the caller's params map is copied into it rather than kept.
     */
    private final Map<String, String> sign = new HashMap<>();

    private DetailEvent(Builder builder) {
        this(builder.context, builder.taskId, builder.eventKey, builder.sendMode, builder.groupId, builder.key,
                builder.index, builder.params, builder.value);
    }

    DetailEvent(Context context, int taskId, String eventKey, int sendMode, String groupId, String key,
                String index, Map<String, String> params, String value) {
        // Always passes 2 here; the Builder has no setting that changes it.
        super(context, taskId, eventKey, 2, sendMode);
        this.value = value;
        if (params != null) {
            sign.putAll(params);
        }
        // These three go in after the params, so they win over params of the same name: params
        // {"key":"a"} with key "b" signs key "b".
        sign.put("gid", groupId);
        sign.put("key", key);
        sign.put("idx", index);
    }

    @Override
    protected String getType() {
        return "1";
    }

    @Override
    protected String getCode(int sendMode) {
        return value;
    }

    @Override
    protected void handleEvent2(Event event) {
        saveEvent(event);
    }

    @Override
    protected String getSign() {
        return JsonUtil.mapToJson(sign);
    }

    public static class Builder {
        private Context context;
        private int taskId;
        private String eventKey;
        private String groupId;
        private String key;
        private String value;
        private String index;
        private Map<String, String> params;
        /**
         * Send mode defaults to 1; an unset group, key or index goes into the signature map as a
         * null value.
         */
        private int sendMode = 1;

        public Builder setContext(Context context) {
            this.context = context;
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

        public Builder setGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setValue(String value) {
            this.value = value;
            return this;
        }

        public Builder setIndex(String index) {
            this.index = index;
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder setSendMode(int sendMode) {
            this.sendMode = sendMode;
            return this;
        }

        public DetailEvent build() {
            return new DetailEvent(this);
        }
    }
}
