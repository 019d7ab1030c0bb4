/*
 * Plain state of the pay account, which AccountInfoStorage saves and loads field by field.
 * getUserName returns the empty string in place of null, so save always writes a non-null name.
 */
package com.evdavan.pay;

/**
 * The pay account kept by AccountInfoStorage.
 */
public class AccountInfo {
    /**
     * Starts at 0, the same default AccountInfoStorage uses when it reads.
     */
    private int uid;
    private String userName;
    private int loginType;
    /**
     * These booleans start false, matching the defaults AccountInfoStorage reads with.
     */
    private boolean loggedIn;
    private boolean autoRetry;
    private boolean tempAccount;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getUserName() {
        return userName == null ? "" : userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isAutoRetry() {
        return autoRetry;
    }

    public void setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
    }

    public boolean isTempAccount() {
        return tempAccount;
    }

    public void setTempAccount(boolean tempAccount) {
        this.tempAccount = tempAccount;
    }
}
