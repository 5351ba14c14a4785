/*
 * Holds skills read from a JSON array and parcels the whole list, with each element written and
 * read through Skill's own parcel code.
 */
package com.brisavik.isoccercoach.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class SkillList implements Parcelable {
    public List<Skill> skills = new ArrayList<Skill>();

    public SkillList() {
    }

    protected SkillList(Parcel in) {
        // The field initialiser has already made the list when this body runs, so readTypedList
        // fills an existing empty list using Skill.CREATOR.
        in.readTypedList(skills, Skill.CREATOR);
    }

    public void importDataFromJSON(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            skills.add(new Skill(jsonArray.optJSONObject(i)));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the count and then each skill, the layout that the parcel constructor reads back.
        dest.writeTypedList(skills);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SkillList> CREATOR = new Creator<SkillList>() {
        @Override
        public SkillList createFromParcel(Parcel in) {
            return new SkillList(in);
        }

        @Override
        public SkillList[] newArray(int size) {
            return new SkillList[size];
        }
    };
}
