/*
 * Reads a video's name, difficulty label and link from a JSON object; absent fields become empty
 * strings.
 */
package com.brisavik.isoccercoach.model;

import org.json.JSONObject;

public class Video {
    public String name;
    public String diffLevel;
    public String videoUrl;

    public Video(JSONObject json) {
        name = json.optString("name");
        diffLevel = json.optString("diff_level");
        videoUrl = json.optString("video_url");
    }
}
