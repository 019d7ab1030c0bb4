/*
 * Describes one device logged in to the account. It crosses Android Parcel boundaries as a single
 * JSON string: writeToParcel writes it and CREATOR reads it back.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;
import com.evdavan.sdk.api.JsonParser;

/**
 * A device the account is logged in on (type 1 iOS, 2 Android, 4 PC).
 */
public class OnLineDevices implements Parcelable {
    private int type;
    private String name;
    private String deviceId;

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The fields travel as their JSON form.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All fields go into one string, so createFromParcel must read exactly one string; a
        // different count would misalign the Parcel.
        dest.writeString(JsonParser.toJson(this));
    }

    public static final Creator<OnLineDevices> CREATOR = new Creator<OnLineDevices>() {
        @Override
        public OnLineDevices createFromParcel(Parcel source) {
            // Builds a new object from that string, so the receiver gets a copy and never the
            // sender's instance.
            return JsonParser.fromJson(source.readString(), OnLineDevices.class);
        }

        @Override
        public OnLineDevices[] newArray(int size) {
            return new OnLineDevices[size];
        }
    };
}
