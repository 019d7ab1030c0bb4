package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;
import com.evdavan.sdk.api.JsonParser;

/**
 * A forum thread.
 */
public class Theme extends ThemeItem implements Parcelable {
    private int id;
    private int themeId;
    private String detail;

    public int getId() {
        return id;
    }

    public int getThemeId() {
        return themeId;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * A copy of the thread whose id is filled from themeId when only that was set (a thread opened
     * from a collection).
     */
    public static Theme from(Theme theme) {
        Theme copy = JsonParser.fromJson(JsonParser.toJson(theme), Theme.class);
        if (copy.id == 0) {
            copy.id = copy.themeId;
        }
        return copy;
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
        dest.writeString(JsonParser.toJson(this));
    }

    public static final Creator<Theme> CREATOR = new Creator<Theme>() {
        @Override
        public Theme createFromParcel(Parcel source) {
            return JsonParser.fromJson(source.readString(), Theme.class);
        }

        @Override
        public Theme[] newArray(int size) {
            return new Theme[size];
        }
    };
}
