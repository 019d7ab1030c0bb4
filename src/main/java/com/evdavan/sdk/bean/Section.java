/*
 * A forum section with an id and a name. It crosses Parcel boundaries as one JSON string, which
 * CREATOR turns back into a new Section.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;
import com.evdavan.sdk.api.JsonParser;

/**
 * A forum section.
 */
public class Section implements Parcelable {
    private int id;
    private String name;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
        // One string holds every field, so createFromParcel must read exactly one string back.
        dest.writeString(JsonParser.toJson(this));
    }

    public static final Creator<Section> CREATOR = new Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel source) {
            // The result is a fresh instance; changes to it never reach the sender's object.
            return JsonParser.fromJson(source.readString(), Section.class);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };
}
