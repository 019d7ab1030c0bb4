package com.evdavan.sdk.bean;

/**
 * A game the user played.
 */
public class Game {
    private long lastStartTime;

    public long getLastStartTime() {
        return lastStartTime;
    }
}
