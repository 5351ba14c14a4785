/*
 * Binds leaderboard entries to rows showing a rank, player name, points and a rounded profile
 * image. The rank is taken from the row's list position, not from the Leaderboard item, so items
 * have to be added in ranking order. Rows are recycled through a view holder kept as each row's
 * tag, and images are loaded through the shared ImageLoader with a placeholder.
 */
package com.brisavik.isoccercoach.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.model.Leaderboard;

import java.util.List;

import org.apache.commons.validator.routines.UrlValidator;

public class LeaderboardArrayAdapter extends ArrayAdapter<Leaderboard> {

    int LAYOUT_RESOURCE_ID = R.layout.leaderboard_item_view;

    protected ImageLoader imageLoader;
    /**
     * Built identically by both constructors: ic_pp placeholder during loading, memory caching,
     * EXIF orientation honoured, corners rounded with radius 5.
     */
    DisplayImageOptions options;

    /**
     * Holds a row's child views so a recycled row is rebound without findViewById lookups.
     */
    private static class LeaderboardCellViewHolder {
        TextView playerPlacementView;
        TextView playerNameTextView;
        TextView playerPointsView;
        ImageView playerImage;
    }


    public LeaderboardArrayAdapter(Context context) {
        super(context, R.layout.leaderboard_item_view);
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_pp)
                .cacheInMemory(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(5))
                .build();
    }

    /**
     * Starts with the given array's items, while the other constructor starts empty and is filled
     * through addAll.
     */
    public LeaderboardArrayAdapter(Context context, Leaderboard[] lboards) {
        super(context, R.layout.leaderboard_item_view, lboards);
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_pp)
                .cacheInMemory(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(5))
                .build();
    }


    /**
     * Appends to the current items; ArrayAdapter notifies the list of the change by default.
     */
    public void addAll(List<Leaderboard> collection)  {
        super.addAll(collection);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is the row from the list the user is re-using, if its not
        // filled out we can just
        // create a new one, if it is filled out we can reuse it
        Leaderboard leaderboard = getItem(position);
        LeaderboardCellViewHolder holder;

        View rowView = convertView;
        // Only a fresh row is inflated and given a holder; a recycled row reuses the holder stored
        // in its tag.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new LeaderboardCellViewHolder();

            rowView = inflater.inflate(LAYOUT_RESOURCE_ID, parent, false);
            holder.playerPlacementView = (TextView) rowView.findViewById(R.id.leaderboard_placement_label);
            holder.playerNameTextView = (TextView) rowView.findViewById(R.id.leaderboard_player_name);
            holder.playerPointsView = (TextView) rowView.findViewById(R.id.leaderboard_points_label);
            holder.playerImage = (ImageView) rowView.findViewById(R.id.leaderboard_player_image);


            rowView.setTag(holder);
        } else {
            // get proper attributes by grabbing the ones stored in the cell
            // belonging to that row
            // when its loaded
            holder = (LeaderboardCellViewHolder) rowView.getTag();
        }

        // Rank is one-based from the list position: position 0 shows "1", position 9 shows "10".
        holder.playerPlacementView.setText(Integer.toString(position+1));
        holder.playerNameTextView.setText(leaderboard.playerName);
        holder.playerPointsView.setText(Integer.toString(leaderboard.points));

            UrlValidator urlValidator = new UrlValidator();
        // Only URLs the validator accepts are handed to the loader, which shows the placeholder
        // until the bitmap arrives.
        if (urlValidator.isValid(leaderboard.playerImage)) {

            // The listener only logs the outcome; putting the bitmap or keeping the placeholder is
            // left to the loader and the options.
            imageLoader.displayImage(leaderboard.playerImage, holder.playerImage, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    System.out.println("succeeeded leaderboard image load");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Turns the failure type into a log message; a type not listed in the switch
                    // leaves message null, which prints as "null".
                    String message = null;
                    switch (failReason.getType()) {
                        case IO_ERROR:
                            message = "Input/Output error";
                            break;
                        case DECODING_ERROR:
                            message = "Image can't be decoded";
                            break;
                        case NETWORK_DENIED:
                            message = "Downloads are denied";
                            break;
                        case OUT_OF_MEMORY:
                            message = "Out Of Memory error";
                            break;
                        case UNKNOWN:
                            message = "Unknown error";
                            break;
                    }
                    System.out.println(message);
                }
            });
        } else {
            System.out.println("bad url");
            // The placeholder is set explicitly, and a pending load cancelled, so a recycled row
            // does not keep or later get the previous player's picture.
            imageLoader.cancelDisplayTask(holder.playerImage);
            holder.playerImage.setImageResource(R.drawable.ic_pp);
        }

        return rowView;
    }
}
