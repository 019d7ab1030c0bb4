package com.evdavan.sdk.bean;

/**
 * One-click login settings: its app id (A), app key (B) and the per-carrier chance string ("30-50-20").
 */
public class ProbabilityConfig {
    private String probabilityA;
    private String probabilityB;
    private String probabilityStr;

    public String getProbabilityA() {
        return probabilityA;
    }

    public String getProbabilityB() {
        return probabilityB;
    }

    public String getProbabilityStr() {
        return probabilityStr;
    }
}
