/*
 * Builds a report event through a Builder: context, task id, event key, parameters and level go to
 * the ReportEvent constructor, while data becomes the event's code and sendMode replaces the
 * parent's field.
 */
package com.tortatix.dfga.sdk.event.impl;

import android.content.Context;

import com.tortatix.dfga.sdk.event.ReportEvent;

import java.util.Map;

/**
 * Log event (type "2"): its data is the record's value, its parameters the record's data, its
 * level the priority.
 */
public final class CommonEvent extends ReportEvent {
    private final String data;

    private CommonEvent(Builder builder) {
        super(builder.context, builder.taskId, builder.eventKey, builder.params, builder.level);
        this.data = builder.data;
        this.sendMode = builder.sendMode;
    }

    @Override
    protected String getCode(int sendMode) {
        return data;
    }

    public static class Builder {
        private Context context;
        private int taskId;
        private String eventKey;
        private String data;
        /**
         * Defaults when the caller doesn't set them are level 2 and send mode 1; the other fields
         * stay null or 0.
         */
        private int level = 2;
        private Map<String, String> params;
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

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setLevel(int level) {
            this.level = level;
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

        public CommonEvent build() {
            return new CommonEvent(this);
        }
    }
}
