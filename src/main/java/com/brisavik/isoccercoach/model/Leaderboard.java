/*
 * Reads one leaderboard entry from JSON; missing keys give an empty string or 0 instead of an
 * error.
 */
package com.brisavik.isoccercoach.model;

import org.json.JSONObject;

/**
 * One player's row on the team leaderboard.
 */
public class Leaderboard {
    public String playerName;
    public int points;
    public String playerImage;

    public Leaderboard(JSONObject json) {
        playerName = json.optString("player_name");
        points = json.optInt("points");
        playerImage = json.optString("player_image");
    }
}
