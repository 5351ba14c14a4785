/*
 * Lists a feed item followed by its comments in one ListView. The item and the JSON array of
 * comments are set separately, and each setter refreshes the list. When no item is set, rows map
 * straight onto the comments. Rows reuse a holder of three text views kept in the view tag, and
 * both kinds of row show the creation time as elapsed time with the word "ago" taken off.
 */
package com.brisavik.isoccercoach.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.github.kevinsawicki.timeago.TimeAgo;
import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.model.FeedItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The feed item as the first row, then one row per comment.
 */
public class CommentsArrayAdapter extends ArrayAdapter<JSONObject> {

    int LAYOUT_RESOURCE_ID = R.layout.comment_item_view;

    protected FeedItem mFeedItem;
    /**
     * Starts empty, so getCount works before any comments arrive.
     */
    protected JSONArray mCommentsArray = new JSONArray();

    private static class CommentCellViewHolder {
        TextView userName;
        TextView commentText;
        TextView timeText;
    }

    public CommentsArrayAdapter(Context context) {
        super(context, R.layout.comment_item_view);
    }

    public void setFeedItem(FeedItem feedItem) {
        mFeedItem = feedItem;
        notifyDataSetChanged();
    }

    public void setCommentsArray(JSONArray commentsArray) {
        mCommentsArray = commentsArray;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With an item set, two comments give three rows: position 0 is the item, and positions 1
        // and 2 are comments 0 and 1.
        return (mFeedItem == null ? 0 : 1) + mCommentsArray.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // Shifts past the item row. With an item set, position 0 would give index -1, for which
        // optJSONObject returns null, so getView does not call this for that row.
        return mCommentsArray.optJSONObject(mFeedItem == null ? position : position - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(LAYOUT_RESOURCE_ID, parent, false);
            CommentCellViewHolder holder = new CommentCellViewHolder();
            holder.userName = (TextView) rowView.findViewById(R.id.comment_user_name);
            holder.commentText = (TextView) rowView.findViewById(R.id.comment_text);
            holder.timeText = (TextView) rowView.findViewById(R.id.comment_time_ago);
            // The holder spares repeated findViewById calls when a recycled row comes back as
            // convertView.
            rowView.setTag(holder);
        }
        CommentCellViewHolder holder = (CommentCellViewHolder) rowView.getTag();

        if (mFeedItem != null && position == 0) {
            holder.userName.setText(mFeedItem.userName);
            holder.commentText.setText(mFeedItem.description);
            holder.timeText.setText(timeAgo(mFeedItem.createdAt));
        } else {
            JSONObject comment = getItem(position);
            holder.userName.setText(comment.optString("user_name"));
            holder.commentText.setText(comment.optString("content"));
            holder.timeText.setText(timeAgo(comment.optString("created_at")));
        }
        return rowView;
    }

    /**
     * Same format as the feed rows: UTC with a literal trailing Z. An unparsable time shows as
     * empty.
     */
    private String timeAgo(String createdAt) {
        SimpleDateFormat createdFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The quoted 'Z' is matched only as a literal character, so the zone must be set here for
        // the text to be read as UTC. A missing created_at arrives as an empty string, fails to
        // parse and shows as empty.
        createdFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // A result ending in " ago" loses that suffix, so "5 minutes ago" becomes "5 minutes".
            return new TimeAgo().timeAgo(createdFormatter.parse(createdAt)).replace(" ago", "");
        } catch (ParseException e) {
            return "";
        }
    }
}
