package com.brisavik.isoccercoach.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LevelList {
    public List<Level> levels = new ArrayList<Level>();

    /**
     * Reads the "levels" array of the reply; a reply without one gives an empty list.
     */
    public void importDataFromJSON(JSONObject json) {
        JSONArray jsonArray = json.optJSONArray("levels");
        if (jsonArray == null) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            levels.add(new Level(jsonArray.optJSONObject(i)));
        }
    }

    /**
     * The same, highest level first.
     */
    public void importDataFromJSONSorted(JSONObject json) {
        importDataFromJSON(json);
        Collections.sort(levels, new Comparator<Level>() {
            @Override
            public int compare(Level a, Level b) {
                return Float.compare(b.level, a.level);
            }
        });
    }
}
