/*
 * Turns a JSON array of feed stories into FeedItem objects and appends them to feedItems, so
 * importing twice into one list repeats the stories.
 */
package com.brisavik.isoccercoach.model;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class FeedItemList {
    public List<FeedItem> feedItems = new ArrayList<FeedItem>();

    public void importDataFromJSON(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            feedItems.add(new FeedItem(jsonArray.optJSONObject(i)));
        }
    }
}
