package com.evdavan.sdk.bean;

/**
 * Real-name rule from the server config: its type (status) and the tips text (data).
 */
public class RealNameConfig {
    private int status;
    private String tips;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public RealNameConfig() {
    }

    public RealNameConfig(int status, String tips) {
        this.status = status;
        this.tips = tips;
    }
}
