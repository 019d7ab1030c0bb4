/*
 * Maps each AccountInfo field to its own key in one private preferences file. Reads use defaults
 * that match the fields' starting values.
 */
package com.evdavan.pay;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the pay account in its own preferences file; load returns null when none was saved.
 */
public class AccountInfoStorage {
    /**
     * The preferences file name; load and save must use the same one.
     */
    private static final String NAME = "evdavan_pay_account";

    public static AccountInfo load(Context context) {
        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // The uid key's presence marks a saved account. A saved uid of 0 still counts, while a
        // file without the uid key yields null.
        if (!sp.contains("uid")) {
            return null;
        }
        AccountInfo info = new AccountInfo();
        info.setUid(sp.getInt("uid", 0));
        info.setUserName(sp.getString("userName", ""));
        info.setLoginType(sp.getInt("loginType", 0));
        info.setLoggedIn(sp.getBoolean("loggedIn", false));
        info.setAutoRetry(sp.getBoolean("autoRetry", false));
        info.setTempAccount(sp.getBoolean("tempAccount", false));
        return info;
    }

    public static void save(Context context, AccountInfo info) {
        // apply updates the in-memory preferences at once and writes to disk in the background. A
        // load in the same process sees the new values even before the disk write ends.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
                .putInt("uid", info.getUid())
                .putString("userName", info.getUserName())
                .putInt("loginType", info.getLoginType())
                .putBoolean("loggedIn", info.isLoggedIn())
                .putBoolean("autoRetry", info.isAutoRetry())
                .putBoolean("tempAccount", info.isTempAccount())
                .apply();
    }
}
