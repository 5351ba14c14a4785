/*
 * Reads one score row from a JSON object into public fields: its id, the player and skill as text,
 * the points and an image. An absent number reads as 0 and absent text as an empty string.
 */
package com.brisavik.isoccercoach.model;

import org.json.JSONObject;

/**
 * A score awaiting verification.
 */
public class Score {
    public int scoreId;
    public String playerName;
    public String skillName;
    public int score;
    public String playerImage;

    public Score(JSONObject json) {
        scoreId = json.optInt("id");
        playerName = json.optString("player_name");
        skillName = json.optString("skill_name");
        score = json.optInt("score");
        playerImage = json.optString("player_image");
    }
}
