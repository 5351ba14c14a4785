/*
 * Holds one skill read from JSON and lets Android pass it between components as a Parcel. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, so the two
 * must change together.
 */
package com.brisavik.isoccercoach.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Skill implements Parcelable {
    public int skillId;
    public String name;
    public boolean paidOnly;
    public String videoUrl;

    public Skill(JSONObject json) {
        skillId = json.optInt("id");
        name = json.optString("name");
        paidOnly = json.optBoolean("paid_only");
        videoUrl = json.optString("video_url");
    }

    protected Skill(Parcel in) {
        skillId = in.readInt();
        name = in.readString();
        // A boolean travels as an int: 1 reads as true and any other value as false.
        paidOnly = in.readInt() == 1;
        videoUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(skillId);
        dest.writeString(name);
        dest.writeInt(paidOnly ? 1 : 0);
        dest.writeString(videoUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel readers, SkillList's readTypedList among them, rebuild skills through this factory.
     */
    public static final Creator<Skill> CREATOR = new Creator<Skill>() {
        @Override
        public Skill createFromParcel(Parcel in) {
            return new Skill(in);
        }

        @Override
        public Skill[] newArray(int size) {
            return new Skill[size];
        }
    };
}
