/*
 * Holds a token that is never null: setting null stores the empty string.
 */
package com.evdavan.pay;

public class TokenHolder {
    private String token = "";

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token == null ? "" : token;
    }
}
