/*
 * A Session that also carries the temp-account flag, channel and VIP level, which
 * PayManager.bindUser copies into its own state.
 */
package com.evdavan.pay.bean;

import com.evdavan.pay.Session;

public class PayUser extends Session {
    private boolean isTempAccount;
    private int channel;
    private int vipLevel;

    public boolean isTempAccount() {
        return isTempAccount;
    }

    public void setTempAccount(boolean tempAccount) {
        isTempAccount = tempAccount;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    /**
     * Adds only isTempAccount to the Session text. Channel and VIP level are left out.
     */
    @Override
    public String toString() {
        return "EvdavanPayUser{" +
            "isTempAccount=" + isTempAccount +
            "} " + super.toString();
    }
}
