/*
 * Read-only QR check answer: a PC-login flag, the game name, the PC app id and an optional
 * message.
 */
package com.evdavan.sdk.bean;

/**
 * Answer of sdkCheckQR for a scanned code.
 */
public class QrCheckResult {
    private boolean pcLogin;
    private String gameName;
    private String pcAppId;
    private String message;

    public boolean isPcLogin() {
        return pcLogin;
    }

    public String getGameName() {
        return gameName;
    }

    public String getPcAppId() {
        return pcAppId;
    }

    public String getMessage() {
        return message;
    }

    public boolean hasMessage() {
        // False for both null and empty text, so a caller can test this before showing getMessage.
        return message != null && message.length() > 0;
    }
}
