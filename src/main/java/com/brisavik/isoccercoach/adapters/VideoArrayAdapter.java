/*
 * Renders each Video as a row with its name and difficulty text. It inflates video_item_view only
 * when the list offers no recycled row to reuse.
 */
package com.brisavik.isoccercoach.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.model.Video;

public class VideoArrayAdapter extends ArrayAdapter<Video> {

    
    int LAYOUT_RESOURCE_ID = R.layout.video_item_view;
        
	public VideoArrayAdapter(Context context) {
		super(context, R.layout.video_item_view);
	}
	
	public VideoArrayAdapter(Context context, Video[] objects) {
		super(context, R.layout.video_item_view, objects);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Video video = getItem(position);
		View rowView = convertView;
		
		// Recycled rows come from this same adapter, so they already use the video_item_view
		// layout and only need new text.
		if (rowView == null) {
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(LAYOUT_RESOURCE_ID, parent, false);
		}
		
		TextView videoNameTextView = ((TextView)rowView.findViewById(R.id.video_name));
		videoNameTextView.setText(video.name);
		
		// Both text views are looked up again on every bind because no holder is cached in the
		// row's tag.
		TextView videoDifficultyTextView = ((TextView)rowView.findViewById(R.id.video_difficulty_text));
		videoDifficultyTextView.setText(video.diffLevel);
		
		return rowView;
	}

}
