/*
 * Appends one Video per element of a JSON array, in array order; importing twice keeps the earlier
 * videos as well.
 */
package com.brisavik.isoccercoach.model;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class VideoList {
    public List<Video> videos = new ArrayList<Video>();

    public void importDataFromJSON(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            videos.add(new Video(jsonArray.optJSONObject(i)));
        }
    }
}
