/*
 * Holds the login-data answer: whether a captcha is required, the password key, an extra value,
 * and the captcha's id, type and URL. It is Parcelable, so it can pass between Android components.
 * It travels as one JSON string, written and read with JsonParser.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;
import com.evdavan.sdk.api.JsonParser;

/**
 * Answer of the passport getLoginData: the key the password is encrypted with and the captcha to solve first, if any.
 */
public class TortatixLoginData implements Parcelable {
    private boolean captchaRequired;
    private String passwordKey;
    private String extra;
    private String captchaId;
    private String captchaType;
    private String captchaUrl;

    public boolean isCaptchaRequired() {
        return captchaRequired;
    }

    public String getPasswordKey() {
        return passwordKey;
    }

    public String getExtra() {
        return extra;
    }

    public String getCaptchaId() {
        return captchaId;
    }

    public String getCaptchaType() {
        return captchaType;
    }

    public String getCaptchaUrl() {
        return captchaUrl;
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
        // Every field goes into this single string, so createFromParcel must read exactly one
        // string back; flags are ignored.
        dest.writeString(JsonParser.toJson(this));
    }

    public static final Creator<TortatixLoginData> CREATOR = new Creator<TortatixLoginData>() {
        @Override
        public TortatixLoginData createFromParcel(Parcel source) {
            // Reads back the single string writeToParcel wrote and rebuilds every field from it.
            return JsonParser.fromJson(source.readString(), TortatixLoginData.class);
        }

        @Override
        public TortatixLoginData[] newArray(int size) {
            return new TortatixLoginData[size];
        }
    };
}
