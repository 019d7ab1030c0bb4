package com.evdavan.sdk.bean;

import java.util.List;

/**
 * How long float-window tips show and hide (seconds) and which messages they show.
 */
public class FloatConfig {
    private long showDuration;
    private long hideDuration;
    private long cacheDuration;
    private List<MessageType> messageTypes;

    public long getShowDuration() {
        return showDuration;
    }

    public long getHideDuration() {
        return hideDuration;
    }

    public long getCacheDuration() {
        return cacheDuration;
    }

    public List<MessageType> getMessageTypes() {
        return messageTypes;
    }
}
