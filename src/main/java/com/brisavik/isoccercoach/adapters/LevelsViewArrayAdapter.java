/*
 * Builds list rows that show each player's name, level and photo. getView inflates
 * player_level_view once per row and keeps its child views in a LevelCellViewHolder stored as the
 * row's tag, so recycled rows skip the findViewById lookups. The level is printed with at most one
 * decimal, colored by Common.colorForLevel, and mapped to one of eleven bar images. Photos load
 * asynchronously through the shared ImageLoader using the options built in the constructor. addAll
 * also resets nextScores to one null entry per added item.
 */
package com.brisavik.isoccercoach.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.brisavik.isoccercoach.Common;
import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.model.Level;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.validator.routines.UrlValidator;

public class LevelsViewArrayAdapter extends ArrayAdapter<Level> {

    
    int LAYOUT_RESOURCE_ID = R.layout.player_level_view;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    DisplayImageOptions options;
        
	public LevelsViewArrayAdapter(Context context) {
		super(context, R.layout.player_level_view);
	    this.imageLoader = ImageLoader.getInstance();
	    
	    // Display options shared by every row: the ic_pp placeholder shows while a photo loads,
	    // decoded bitmaps are kept in memory, EXIF orientation is applied, and corners are rounded
	    // with radius 5.
	    this.options = new DisplayImageOptions.Builder()
	    .showImageOnLoading(R.drawable.ic_pp)
	    .cacheInMemory(true)
	    .considerExifParams(true)
	    .displayer(new RoundedBitmapDisplayer(5))
	    .build();
	}
	
    /**
     * Overloads ArrayAdapter's addAll for List arguments, and nextScores is replaced rather than
     * extended. After two calls with 3 and then 2 levels it holds 2 nulls while the adapter holds
     * 5 items, and until the first call it stays null.
     */
    public void addAll(List<Level> collection) {
        super.addAll(collection);
        
        nextScores = new LinkedList<Integer>();
        
        for (int i=0; i < collection.size(); i++) {
        	nextScores.add(null);
        }
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Level level = getItem(position);
		
		LevelCellViewHolder holder = null;
		
		// Only a freshly inflated row needs its views looked up; a recycled convertView already
		// carries its holder as its tag.
		if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    holder = new LevelCellViewHolder();
            convertView = inflater.inflate(LAYOUT_RESOURCE_ID, parent, false);
            holder.playerNameTextView =      (TextView)  convertView.findViewById(R.id.player_level_view_player_name);
            holder.playerLevelTextView =     (TextView)  convertView.findViewById(R.id.player_level_view_level_text);
            holder.playerImage =             (ImageView) convertView.findViewById(R.id.player_level_view_player_image);
            holder.levelBarImage =           (ImageView) convertView.findViewById(R.id.player_level_view_bar_image);
            convertView.setTag(holder);
		}
		else {
            holder = (LevelCellViewHolder) convertView.getTag();
		}
		
		holder.playerNameTextView.setText(level.playerName);
		
		// The pattern keeps at most one fraction digit and drops a trailing zero, so 4.0 prints as
		// 4 and 3.26 as 3.3.
		DecimalFormat decimalFormat = new DecimalFormat("#.#");
		
		holder.playerLevelTextView.setText(decimalFormat.format(level.level));
		holder.playerLevelTextView.setTextColor(Common.colorForLevel(level.level));
		
        UrlValidator urlValidator = new UrlValidator();
        // Any value UrlValidator rejects falls back to the placeholder. Cancelling the pending
        // load first stops a download started for this recycled ImageView from replacing the
        // placeholder later.
        if (urlValidator.isValid(level.playerImage)) {
            imageLoader.displayImage(level.playerImage, holder.playerImage, options);
        }
        else {
		  imageLoader.cancelDisplayTask(holder.playerImage);
		  holder.playerImage.setImageResource(R.drawable.ic_pp);
        }
        
        // Each bar covers a half-open range from n up to n+1. A level of 4 fails the first four
        // tests and picks ic_bar_level4, anything below 1 (negatives too) gets ic_bar_level0, and
        // 10 or more gets ic_bar_level10.
        if (level.level < 1) {
            holder.levelBarImage.setImageResource(R.drawable.ic_bar_level0);
        }
        else if (level.level < 2) {
            holder.levelBarImage.setImageResource(R.drawable.ic_bar_level1);
        }
        else if (level.level < 3) {
            holder.levelBarImage.setImageResource(R.drawable.ic_bar_level2);
        }
        else if (level.level < 4) {
            holder.levelBarImage.setImageResource(R.drawable.ic_bar_level3);
        }
        else if (level.level < 5) {
            holder.levelBarImage.setImageResource(R.drawable.ic_bar_level4);
        }
        else if (level.level < 6) {
            holder.levelBarImage.setImageResource(R.drawable.ic_bar_level5);
        }
        else if (level.level < 7) {
            holder.levelBarImage.setImageResource(R.drawable.ic_bar_level6);
        }
        else if (level.level < 8) {
            holder.levelBarImage.setImageResource(R.drawable.ic_bar_level7);
        }
        else if (level.level < 9) {
            holder.levelBarImage.setImageResource(R.drawable.ic_bar_level8);
        }
        else if (level.level < 10) {
            holder.levelBarImage.setImageResource(R.drawable.ic_bar_level9);
        }
        else {
            holder.levelBarImage.setImageResource(R.drawable.ic_bar_level10);
        }
        
		return convertView;
	}

	/**
	 * Holds one null per level from the most recent addAll call.
	 */
	public LinkedList<Integer> nextScores;
	
	/**
	 * Caches a row's child views so getView can rebind new data without repeating the findViewById
	 * lookups.
	 */
	private static class LevelCellViewHolder {
		ImageView playerImage;
	    TextView playerNameTextView;
	    TextView playerLevelTextView;
	    ImageView levelBarImage;
	}
	
}
