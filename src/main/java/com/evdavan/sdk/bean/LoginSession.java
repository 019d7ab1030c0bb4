package com.evdavan.sdk.bean;

/**
 * A login the server holds back until a real-name or face check passes: the user and the ticket of that check.
 */
public class LoginSession {
    private long userId;
    private String ticket;
    private boolean overseas;
    private String loginType;

    public long getUserId() {
        return userId;
    }

    public String getTicket() {
        return ticket;
    }

    public boolean isOverseas() {
        return overseas;
    }

    public String getLoginSource() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public LoginSession(long userId, String ticket, boolean overseas) {
        this.userId = userId;
        this.ticket = ticket;
        this.overseas = overseas;
    }
}
