/*
 * Two int length bounds, each with a getter and a setter. Both are 0 until they are set or filled
 * in.
 */
package com.evdavan.sdk.bean;

public class PublishConfig {
    private int minLength;
    private int maxLength;

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
