/*
 * Gives two device ids from one process-wide instance. The primary id is read again from system
 * settings on every call. The secondary id is created on first use and then read back from private
 * preferences.
 */
package com.evdavan.pay.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Device ids: the primary is the system's Android id, the secondary a random id made once and
 * kept in preferences.
 */
public class DeviceIdHelper {
    private static DeviceIdHelper instance;

    private final Context context;

    private DeviceIdHelper(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceIdHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdHelper(context);
        }
        return instance;
    }

    public String getPrimaryId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings may return null, and callers then get an empty string, so this never returns
        // null.
        return id == null ? "" : id;
    }

    /**
     * Synchronized so that two first calls can't each create and store a different id.
     */
    public synchronized String getSecondaryId() {
        SharedPreferences sp = context.getSharedPreferences("evdavan_pay_device", Context.MODE_PRIVATE);
        String id = sp.getString("secondaryId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply() writes to disk in the background, but the in-memory preferences hold the
            // value at once, so a later call in the same process reads it back.
            sp.edit().putString("secondaryId", id).apply();
        }
        return id;
    }
}
