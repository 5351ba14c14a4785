/*
 * Holds one feed story read from a JSON object and can be written to a Parcel so it can travel in
 * a Bundle. The JSON constructor uses the opt getters, so a missing key gives 0, false or an empty
 * string rather than an exception. The Parcel constructor must read the fields in exactly the
 * order writeToParcel writes them.
 */
package com.brisavik.isoccercoach.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One story on the team feed. createdAt is "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC.
 */
public class FeedItem implements Parcelable {
    public long feedItemId;
    public boolean userLiked;
    public String userName;
    public String description;
    public int points;
    public int likesCount;
    public int commentsCount;
    public String storyImage;
    public String userImage;
    public String createdAt;
    public String category;

    public FeedItem(JSONObject json) {
        feedItemId = json.optLong("id");
        userLiked = json.optBoolean("user_liked");
        userName = json.optString("user_name");
        description = json.optString("description");
        points = json.optInt("points");
        likesCount = json.optInt("likes_count");
        commentsCount = json.optInt("comments_count");
        storyImage = json.optString("story_image");
        userImage = json.optString("user_image");
        createdAt = json.optString("created_at");
        category = json.optString("category");
    }

    protected FeedItem(Parcel in) {
        feedItemId = in.readLong();
        // The boolean travels as an int, 1 for true and 0 for false, to match writeToParcel.
        userLiked = in.readInt() == 1;
        userName = in.readString();
        description = in.readString();
        points = in.readInt();
        likesCount = in.readInt();
        commentsCount = in.readInt();
        storyImage = in.readString();
        userImage = in.readString();
        createdAt = in.readString();
        category = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the Parcel constructor, so a new field must be added at
        // the same place in both.
        dest.writeLong(feedItemId);
        dest.writeInt(userLiked ? 1 : 0);
        dest.writeString(userName);
        dest.writeString(description);
        dest.writeInt(points);
        dest.writeInt(likesCount);
        dest.writeInt(commentsCount);
        dest.writeString(storyImage);
        dest.writeString(userImage);
        dest.writeString(createdAt);
        dest.writeString(category);
    }

    @Override
    public int describeContents() {
        // No fields are file descriptors, so no special contents flag is reported.
        return 0;
    }

    /**
     * Android looks this field up by name to rebuild items from a parcel.
     */
    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
}
