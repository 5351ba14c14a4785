package com.brisavik.isoccercoach.model;

import org.json.JSONObject;

/**
 * A player's level, overall or for one skill, with their high score for that skill.
 */
public class Level {
    public int playerId;
    public String playerName;
    public String playerImage;
    public float level;
    public int highScore;

    public Level(JSONObject json) {
        playerId = json.optInt("player_id");
        playerName = json.optString("player_name");
        playerImage = json.optString("player_image");
        level = (float) json.optDouble("level", 0);
        highScore = json.optInt("high_score");
    }
}
