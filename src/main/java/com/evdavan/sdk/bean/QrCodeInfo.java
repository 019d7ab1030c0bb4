/*
 * Read-only answer with an app name and the text content of a QR code.
 */
package com.evdavan.sdk.bean;

public class QrCodeInfo {
    private String appName;
    private String qrContent;

    public String getAppName() {
        return appName;
    }

    public String getQrContent() {
        return qrContent;
    }
}
