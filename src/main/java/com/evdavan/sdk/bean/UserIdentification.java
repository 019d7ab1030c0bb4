/*
 * Holds the user's real-name state: a status code, the name, the ID number and a button code. All
 * four are read-only here.
 */
package com.evdavan.sdk.bean;

/**
 * The user's real-name state.
 */
public class UserIdentification {
    private int status;
    private String realName;
    private String idNumber;
    private int button;

    public int getStatus() {
        return status;
    }

    public String getRealName() {
        return realName;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public int getButton() {
        return button;
    }
}
