/*
 * Read-only start-up settings: the int flags, the allowed login type ids, the one-click login
 * settings, several raw config strings, the real-name type and data, and an optional account. No
 * field has a setter. The nested ProbabilityConfig and Account, and the loginTypes list, are
 * returned as stored rather than copied.
 */
package com.evdavan.sdk.bean;

import java.util.List;

/**
 * Answer of initConfig: the settings the server gives the SDK at start.
 */
public class ServerConfig {
    private int requestPhoneState;
    private int oauthClientId;
    private int communityFlag;
    private int debugFlag;
    /**
     * Returned as the stored list reference, so edits made through the getter change this config.
     */
    private List<Integer> loginTypes;
    private ProbabilityConfig oneKeySmsLogin;
    /**
     * configValue, initValue, extraConfig and payConfig are kept as raw strings; this class does
     * not parse them.
     */
    private String configValue;
    private String initValue;
    private String extraConfig;
    private String payConfig;
    private int realNameType;
    private String realNameData;
    /**
     * A full Account object, so it can carry the in-memory-only fields, such as the ticket, that
     * the Account table does not store.
     */
    private Account account;

    public int getRequestPhoneState() {
        return requestPhoneState;
    }

    public int getOauthClientId() {
        return oauthClientId;
    }

    public int getCommunityFlag() {
        return communityFlag;
    }

    public int getDebugFlag() {
        return debugFlag;
    }

    public List<Integer> getLoginTypes() {
        return loginTypes;
    }

    public ProbabilityConfig getOneKeySmsLogin() {
        return oneKeySmsLogin;
    }

    public String getConfigValue() {
        return configValue;
    }

    public String getInitValue() {
        return initValue;
    }

    public String getExtraConfig() {
        return extraConfig;
    }

    public String getPayConfig() {
        return payConfig;
    }

    public int getRealNameType() {
        return realNameType;
    }

    public String getRealNameData() {
        return realNameData;
    }

    public Account getAccount() {
        return account;
    }
}
