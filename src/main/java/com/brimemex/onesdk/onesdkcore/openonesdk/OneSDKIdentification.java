/*
 * Holds two flags from the channel user's real-name check. Both start false, so a new instance
 * reads as not identified and not adult until the setters run.
 */
package com.brimemex.onesdk.onesdkcore.openonesdk;

/**
 * The real-name state of the channel's user.
 */
public class OneSDKIdentification {
    private boolean identified;
    private boolean adult;

    public boolean isIdentified() {
        return identified;
    }

    public void setIdentified(boolean identified) {
        this.identified = identified;
    }

    public boolean isAdult() {
        return adult;
    }

    public void setAdult(boolean adult) {
        this.adult = adult;
    }
}
