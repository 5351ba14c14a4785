/*
 * Appends one Score per element of a JSON array, in array order; importing twice keeps the earlier
 * scores as well.
 */
package com.brisavik.isoccercoach.model;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class ScoreList {
    public List<Score> scores = new ArrayList<Score>();

    public void importDataFromJSON(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            scores.add(new Score(jsonArray.optJSONObject(i)));
        }
    }
}
