/*
 * Appends one Leaderboard per element of a JSON array to leaderboards; importing twice into the
 * same list doubles the rows.
 */
package com.brisavik.isoccercoach.model;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardList {
    public List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();

    public void importDataFromJSON(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            leaderboards.add(new Leaderboard(jsonArray.optJSONObject(i)));
        }
    }
}
