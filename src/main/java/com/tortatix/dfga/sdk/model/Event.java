package com.tortatix.dfga.sdk.model;

/**
 * A built analytics event, ready to be stored or uploaded.
 */
public interface Event {
    /** The event's key (its code), e.g. "deviceBaseData". */
    String getCode();

    String toLogString();
}
