/*
 * Appends one Player per element of a JSON array, in array order; importing twice keeps the
 * earlier players as well.
 */
package com.brisavik.isoccercoach.model;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class PlayerList {
    public List<Player> players = new ArrayList<Player>();

    public void importDataFromJSON(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            players.add(new Player(jsonArray.optJSONObject(i)));
        }
    }
}
