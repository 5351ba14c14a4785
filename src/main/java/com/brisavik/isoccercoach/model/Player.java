/*
 * Holds one player read from a JSON object; the opt getters leave a missing id at 0 and a missing
 * text field as an empty string.
 */
package com.brisavik.isoccercoach.model;

import org.json.JSONObject;

public class Player {
    public int playerId;
    public String firstName;
    public String lastName;
    public String playerImage;

    public Player(JSONObject json) {
        playerId = json.optInt("id");
        firstName = json.optString("first_name");
        lastName = json.optString("last_name");
        playerImage = json.optString("player_image");
    }
}
