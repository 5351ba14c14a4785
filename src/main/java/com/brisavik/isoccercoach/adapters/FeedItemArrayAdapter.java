/*
 * Binds feed entries to list rows showing the author, story text, optional points, like and
 * comment counts, a relative time, a category icon and two images loaded through the shared
 * ImageLoader. Each inflated row keeps a view holder as its tag, and its four buttons carry the
 * current FeedItem as their own tags, refreshed on every bind, so click listeners made once per
 * row act on whichever item the row shows now. Comment taps go straight to the registered
 * callback. Like taps send a request to the "likes" endpoint, swap a flipper to a progress bar
 * until the request answers, and report success to the callback.
 */
package com.brisavik.isoccercoach.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.github.kevinsawicki.timeago.TimeAgo;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.brisavik.isoccercoach.ISHttpClient;
import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.Session;
import com.brisavik.isoccercoach.model.FeedItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.validator.routines.UrlValidator;
import org.apache.http.Header;
import org.json.JSONObject;

public class FeedItemArrayAdapter extends ArrayAdapter<FeedItem>
{
    /**
     * Caches the child views of one inflated row so binding a recycled row needs no further
     * findViewById lookups.
     */
    private static class FeedItemCellViewHolder {
        TextView playerName;
        TextView storyText;
        ImageView playerImage;
        TextView timeText;
        ImageView storyImage;
        Button likesButton;
        Button commentsButton;
        TextView pointsLabel;
        ImageView categoryImage;
        Button likeButton;
        Button commentButton;
        ViewFlipper viewFlipper;
        ProgressBar progressBar;
        RelativeLayout likeCommentButtons;
    }
    /**
     * Lets the hosting screen react to row actions; commentPressed fires from either comment
     * button, and likePressed fires only after a like or unlike request succeeds.
     */
    public interface FeedItemArrayAdapterCallback {
        void commentPressed(FeedItem feedItem);
        void likePressed(long feedItemId);
    }

    /**
     * May stay null; every use checks it first, so without a callback taps do nothing beyond the
     * like request itself.
     */
    private FeedItemArrayAdapterCallback callback;

    /**
     * The same layout passed to super; getView inflates this resource itself rather than relying
     * on ArrayAdapter's default view.
     */
    int LAYOUT_RESOURCE_ID = R.layout.feed_item_view;

    protected ImageLoader imageLoader;
    /**
     * Profile image options: ic_pp placeholder while loading, memory caching, EXIF orientation
     * honoured, and corners rounded with radius 5.
     */
    DisplayImageOptions options;
    DisplayImageOptions optionsStoryImage;

    public FeedItemArrayAdapter(Context context) {
        super(context, R.layout.feed_item_view);
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_pp)
                .cacheInMemory(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(5))
                .build();
        // Story image options: upload placeholder while loading, bitmap stretched to fill the view
        // exactly, then faded in over 450 ms.
        optionsStoryImage = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_uploading_placeholder)
                .cacheInMemory(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new FadeInBitmapDisplayer(450))
                .build();
    }

    /**
     * Delegates to ArrayAdapter.addAll, which appends after the existing items rather than
     * replacing them.
     */
    public void addAll(List<FeedItem> collection)  {
        super.addAll(collection);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is the row from the list the user is re-using, if its not
        // filled out we can just
        // create a new one, if it is filled out we can reuse it
        final FeedItem item = getItem(position);

        // Reuses convertView when the list offers one; only a fresh row is inflated and wired with
        // listeners.
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list attaches the row itself; passing parent still
            // lets the root's layout params resolve.
            rowView = inflater.inflate(LAYOUT_RESOURCE_ID, parent, false);

            final FeedItemCellViewHolder holder = new FeedItemCellViewHolder();
            holder.playerImage = (ImageView) rowView.findViewById(R.id.feed_item_player_image);

            holder.playerName = (TextView) rowView.findViewById(R.id.feed_item_player_name);
            holder.storyText = (TextView) rowView.findViewById(R.id.feed_item_story_text);
            holder.timeText = (TextView) rowView.findViewById(R.id.feed_item_time_ago);
            holder.storyImage = (ImageView) rowView.findViewById(R.id.feed_item_story_image);
            holder.likesButton = (Button) rowView.findViewById(R.id.feed_item_likes_button);
            holder.commentsButton = (Button) rowView.findViewById(R.id.feed_item_comments_button);
            holder.pointsLabel = (TextView) rowView.findViewById(R.id.feed_item_points_label);
            holder.categoryImage = (ImageView) rowView.findViewById(R.id.feed_item_category_icon);
            holder.likeButton = (Button) rowView.findViewById(R.id.feed_item_like_button);
            holder.commentButton = (Button) rowView.findViewById(R.id.feed_item_comment_button);
            holder.viewFlipper = (ViewFlipper) rowView.findViewById(R.id.feed_item_like_flipper);
            holder.progressBar = (ProgressBar) rowView.findViewById(R.id.feed_item_like_progress);
            holder.likeCommentButtons = (RelativeLayout) rowView.findViewById(R.id.feed_item_like_comment_buttons);

            // The listener reads the item from the button's tag at click time instead of capturing
            // item, because this same row is later rebound to other positions.
            holder.commentsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FeedItem feedItem = (FeedItem) holder.commentsButton.getTag();
                    if (FeedItemArrayAdapter.this.callback != null) {
                        FeedItemArrayAdapter.this.callback.commentPressed(feedItem);
                    }
                }
            });
            holder.commentButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FeedItem feedItem = (FeedItem) holder.commentButton.getTag();
                    if (FeedItemArrayAdapter.this.callback != null) {
                        FeedItemArrayAdapter.this.callback.commentPressed(feedItem);
                    }
                }
            });
            holder.likeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Shows the progress bar child of the flipper, which hides the like and
                    // comment buttons while the request runs.
                    holder.viewFlipper.setDisplayedChild(holder.viewFlipper.indexOfChild(holder.progressBar));
                    final FeedItem feedItem = (FeedItem) holder.likeButton.getTag();
                    Session session = Session.getInstance(getContext().getApplicationContext());
                    RequestParams params = new RequestParams();
                    // Both the like and the unlike request carry the session's CSRF token as
                    // authenticity_token.
                    params.add("authenticity_token",session.csrfToken);
                    // Chooses by the item's stored state: an already liked item sends DELETE
                    // likes/<feedItemId>, otherwise a POST creates the like. Nothing here changes
                    // userLiked or likesCount, so the row shows a new state only once the item
                    // changes and the row is bound again.
                    if (feedItem.userLiked) {
                        ISHttpClient.delete(getContext(), "likes/" + feedItem.feedItemId, params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject likeData) {
                                // Success and failure both switch back to the buttons child so the
                                // row never stays on the spinner.
                                holder.viewFlipper.setDisplayedChild(holder.viewFlipper.indexOfChild(holder.likeCommentButtons));
                                Toast.makeText(getContext().getApplicationContext(), "story unliked", Toast.LENGTH_SHORT).show();
                                if (FeedItemArrayAdapter.this.callback != null) {
                                    FeedItemArrayAdapter.this.callback.likePressed(feedItem.feedItemId);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                                holder.viewFlipper.setDisplayedChild(holder.viewFlipper.indexOfChild(holder.likeCommentButtons));
                                // A failed unlike only shows a toast and prints any JSON error
                                // body; the callback is not told.
                                Toast.makeText(getContext().getApplicationContext(), "unlike failed", Toast.LENGTH_SHORT).show();
                                if (jsonObject != null) {
                                    System.out.println(jsonObject.toString());
                                }
                            }
                        });
                    } else {
                        // Posts the like as an Activity liked by a User, e.g. feed item 42 and
                        // account 7 give like[sourceable_id]=42 and like[creatable_id]=7.
                        params.add("like[sourceable_id]",Long.toString(feedItem.feedItemId));
                        params.add("like[creatable_id]",Integer.toString(session.accountId));
                        params.add("like[sourceable_type]","Activity");
                        params.add("like[creatable_type]","User");
                        ISHttpClient.post("likes", params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject likeData) {
                                holder.viewFlipper.setDisplayedChild(holder.viewFlipper.indexOfChild(holder.likeCommentButtons));
                                Toast.makeText(getContext().getApplicationContext(), "story liked", Toast.LENGTH_SHORT).show();
                                if (FeedItemArrayAdapter.this.callback != null) {
                                    FeedItemArrayAdapter.this.callback.likePressed(feedItem.feedItemId);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                                holder.viewFlipper.setDisplayedChild(holder.viewFlipper.indexOfChild(holder.likeCommentButtons));
                                Toast.makeText(getContext().getApplicationContext(), "like failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });

            // Tags for the first bind; the else branch below refreshes all four whenever the row
            // is recycled, which keeps the listeners pointing at the right item.
            holder.likeButton.setTag(getItem(position));
            holder.likesButton.setTag(getItem(position));
            holder.commentButton.setTag(getItem(position));
            holder.commentsButton.setTag(getItem(position));
            rowView.setTag(holder);
        }else{
            ((FeedItemCellViewHolder) rowView.getTag()).likeButton.setTag(getItem(position));
            ((FeedItemCellViewHolder) rowView.getTag()).commentButton.setTag(getItem(position));
            ((FeedItemCellViewHolder) rowView.getTag()).likesButton.setTag(getItem(position));
            ((FeedItemCellViewHolder) rowView.getTag()).commentsButton.setTag(getItem(position));
        }

        // Read back from the row tag so both branches share the binding code below.
        FeedItemCellViewHolder holder = (FeedItemCellViewHolder) rowView.getTag();

        holder.playerName.setText(item.userName);
        holder.storyText.setText(item.description);
        // Zero points hides the label and its space; any other value shows it with a plus sign,
        // e.g. 15 becomes "+15". VISIBLE is set again because a recycled row may have been hidden.
        if (item.points == 0) {
            holder.pointsLabel.setVisibility(View.GONE);
        } else {
            holder.pointsLabel.setVisibility(View.VISIBLE);
            holder.pointsLabel.setText("+" + item.points);
        }
        holder.likesButton.setText(Integer.toString(item.likesCount));
        holder.commentsButton.setText(Integer.toString(item.commentsCount));

        // Both branches set icon and text so a recycled row never keeps the previous item's liked
        // look.
        if (item.userLiked) {
            holder.likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_done_icon,0,0,0);
            holder.likeButton.setText("Liked");
        } else {
            holder.likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_icon,0,0,0);
            holder.likeButton.setText("Like");
        }

        //image loading
        UrlValidator urlValidator = new UrlValidator();
        // Only a string UrlValidator accepts is loaded; otherwise any pending load for this view
        // is cancelled and the image cleared, so a recycled row neither keeps nor later receives
        // the previous item's picture.
        if (urlValidator.isValid(item.storyImage)) {
            imageLoader.displayImage(item.storyImage, holder.storyImage, optionsStoryImage);
        } else {
            System.out.println("bad url");
            imageLoader.cancelDisplayTask(holder.storyImage);
            holder.storyImage.setImageDrawable(null);
        }

        // An unusable author image URL falls back to the default profile drawable instead of an
        // empty view.
        if (urlValidator.isValid(item.userImage)) {
            imageLoader.displayImage(item.userImage, holder.playerImage, options);
        } else {
            System.out.println("bad url");
            imageLoader.cancelDisplayTask(holder.playerImage);
            holder.playerImage.setImageResource(R.drawable.ic_pp);
        }
        // createdAt must match this pattern with a literal trailing Z and is read as UTC. If it
        // doesn't parse, the stack trace is printed and timeText is cleared.
        SimpleDateFormat createdFormatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'");
        createdFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date createdDate = createdFormatter.parse(item.createdAt);
            TimeAgo time = new TimeAgo();
            // The " ago" suffix from TimeAgo is removed, so a phrase such as "3 days ago" is shown
            // as "3 days".
            holder.timeText.setText(time.timeAgo(createdDate).replace(" ago", ""));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.timeText.setText("");
        }

        // Maps the category, ignoring case, to an icon; null, unknown and the content categories
        // get no icon, and every branch sets the image so a recycled row drops the old one. Some
        // icons are shared, e.g. both verified level kinds use the level-up icon.
        if (item.category == null) {
            holder.categoryImage.setImageDrawable(null);
        } else if(item.category.equalsIgnoreCase("player_joined_team")) {
            holder.categoryImage.setImageResource(R.drawable.joined_team_icon_feed);
        } else if(item.category.equalsIgnoreCase("verified_overall_level")) {
            holder.categoryImage.setImageResource(R.drawable.level_up_icon_feed);
        } else if(item.category.equalsIgnoreCase("verified_skill_level")) {
            holder.categoryImage.setImageResource(R.drawable.level_up_icon_feed);
        } else if(item.category.equalsIgnoreCase("new_badge")) {
            holder.categoryImage.setImageResource(R.drawable.icon_ball_badge);
        } else if(item.category.equalsIgnoreCase("joined")) {
            holder.categoryImage.setImageResource(R.drawable.icon_join_isoccer);
        } else if(item.category.equalsIgnoreCase("complete_profile")) {
            holder.categoryImage.setImageResource(R.drawable.update_profile_icon_feed);
        } else if(item.category.equalsIgnoreCase("login")) {
            holder.categoryImage.setImageResource(R.drawable.icon_login);
        } else if(item.category.equalsIgnoreCase("logged_score")) {
            holder.categoryImage.setImageResource(R.drawable.entered_score_icon_feed);
        } else if(item.category.equalsIgnoreCase("isoccer_work")) {
            holder.categoryImage.setImageResource(R.drawable.did_isoccerwork_icon_feed);
        } else if(item.category.equalsIgnoreCase("log_activity")) {
            holder.categoryImage.setImageDrawable(null);
        } else if(item.category.equalsIgnoreCase("coach_entered_scores")) {
            holder.categoryImage.setImageResource(R.drawable.entered_score_icon_feed);
        } else if(item.category.equalsIgnoreCase("player_content")) {
            holder.categoryImage.setImageDrawable(null);
        } else if(item.category.equalsIgnoreCase("coach_content")) {
            holder.categoryImage.setImageDrawable(null);
        }  else if(item.category.equalsIgnoreCase("parent_content")) {
            holder.categoryImage.setImageDrawable(null);
        } else if(item.category.equalsIgnoreCase("coach_badge")) {
            holder.categoryImage.setImageResource(R.drawable.coach_badge_icon_feed);
        } else if(item.category.equalsIgnoreCase("feed_content")) {
            holder.categoryImage.setImageDrawable(null);
        } else if(item.category.equalsIgnoreCase("practice") || item.category.equalsIgnoreCase("attend_practice")
                || item.category.equalsIgnoreCase("watch_game") || item.category.equalsIgnoreCase("play_game")
                || item.category.equalsIgnoreCase("isoccer_challenge") || item.category.equalsIgnoreCase("daily_challenge")) {
            holder.categoryImage.setImageResource(R.drawable.checkin_icon_feed);
        } else {
            holder.categoryImage.setImageDrawable(null);
        }

        return rowView;
    }

    /**
     * Passing null removes the callback; every call site checks for null before using it.
     */
    public void setCallback(FeedItemArrayAdapterCallback callback) {
        this.callback = callback;
    }
}
