package com.evdavan.sdk.bean;

/**
 * Answer of checkRegisterUsername: whether the account name is taken.
 */
public class AccountCheckResult {
    private boolean registered;

    public boolean isRegistered() {
        return registered;
    }
}
