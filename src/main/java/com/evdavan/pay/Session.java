package com.evdavan.pay;

/**
 * The paying user's session: user id and token sent with every pay request.
 */
public class Session {
    private long id;
    private String token;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "Session{id=" + id + ", token='" + token + "'}";
    }
}
