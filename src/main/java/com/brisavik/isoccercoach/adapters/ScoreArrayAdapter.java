/*
 * Shows scores awaiting verification, each row with the player's photo and name, a skill-and-score
 * line, and approve and reject buttons inside a ViewFlipper. Pressing a button flips the row to
 * its progress bar and sends a PUT to scores/<id>/verify carrying the session's CSRF token and a
 * to_do of verify or reject. Either response flips back to the buttons and shows a toast, and on
 * success the optional ScoreArrayAdapterCallback receives the score's position and whether it was
 * approved. Click listeners are attached once per inflated row, so the score they act on travels
 * in the buttons' tags, which getView refreshes on every bind.
 */
package com.brisavik.isoccercoach.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.brisavik.isoccercoach.ISHttpClient;
import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.Session;
import com.brisavik.isoccercoach.model.Score;

import java.util.List;

import org.apache.commons.validator.routines.UrlValidator;
import org.apache.http.Header;
import org.json.JSONObject;

public class ScoreArrayAdapter extends ArrayAdapter<Score> {
	/**
	 * Optional listener set through setCallback; while it is null, successful requests only show a
	 * toast.
	 */
	private ScoreArrayAdapterCallback callback;
    int LAYOUT_RESOURCE_ID = R.layout.verification_item_view;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

    DisplayImageOptions options;
        
	public ScoreArrayAdapter(Context context) {
		super(context, R.layout.verification_item_view);
	    this.imageLoader = ImageLoader.getInstance();
	    
	    // Same photo options as the levels list: a placeholder while loading, a memory cache, EXIF
	    // rotation and corners rounded with radius 5.
	    this.options = new DisplayImageOptions.Builder()
	    .showImageOnLoading(R.drawable.ic_pp)
	    .cacheInMemory(true)
	    .considerExifParams(true)
	    .displayer(new RoundedBitmapDisplayer(5))
	    .build();
	}
	
	public ScoreArrayAdapter(Context context, Score[] objects) {
		super(context, R.layout.verification_item_view, objects);
	    this.imageLoader = ImageLoader.getInstance();
	    
	    this.options = new DisplayImageOptions.Builder()
	    .showImageOnLoading(R.drawable.ic_pp)
	    .cacheInMemory(true)
	    .considerExifParams(true)
	    .displayer(new RoundedBitmapDisplayer(5))
	    .build();
	}

	
    /**
     * Forwards straight to ArrayAdapter.addAll, accepting only a List of scores.
     */
    public void addAll(List<Score> collection) {
        super.addAll(collection);
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Score score = getItem(position);
		
		// A new row gets a holder and both click listeners; a recycled row keeps them, and only
		// its button tags change.
		if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            convertView = inflater.inflate(LAYOUT_RESOURCE_ID, parent, false);
            // Final so the anonymous listeners below can capture it; they stay bound to this row's
            // views for as long as the row exists.
            final VerificationCellViewHolder holder = new VerificationCellViewHolder();
            holder.approveButton = (Button) convertView.findViewById(R.id.verification_cell_approve_button);
            holder.rejectButton = (Button) convertView.findViewById(R.id.verification_cell_reject_button);
            holder.playerImage = (ImageView) convertView.findViewById(R.id.verification_cell_player_image);
            holder.playerName = (TextView) convertView.findViewById(R.id.verification_cell_player_name);
            holder.scoreDescription = (TextView) convertView.findViewById(R.id.verification_cell_score_description);
            holder.viewFlipper = (ViewFlipper) convertView.findViewById(R.id.verification_item_view_flipper);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.verification_item_progress);
            holder.buttonsView = (LinearLayout) convertView.findViewById(R.id.verification_item_buttons_view);

            holder.approveButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Swap the buttons for the progress bar while the request is running.
					holder.viewFlipper.setDisplayedChild(holder.viewFlipper.indexOfChild(holder.progressBar));
			        Score score = (Score) holder.approveButton.getTag();
			        // the row may have been recycled, so look up the position of the tagged score
			        final int scorePosition = getPosition(score);
			        
			        // The session supplies the CSRF token that is sent as authenticity_token.
			        Session session = Session.getInstance(getContext().getApplicationContext());

			        RequestParams params = new RequestParams();
			        params.add("authenticity_token", session.csrfToken);
			        params.add("to_do", "verify");
					
					// The request runs asynchronously, and its handlers use the captured holder
					// and the scorePosition taken at click time. getPosition gives -1 if the score
					// is not in the adapter.
					ISHttpClient.put("scores/" + score.scoreId + "/verify", params, new JsonHttpResponseHandler() {
					    
					    @Override
					    public void onSuccess(int statusCode, Header[] headers, JSONObject scoreData) {
							holder.viewFlipper.setDisplayedChild(holder.viewFlipper.indexOfChild(holder.buttonsView));
					    	Toast.makeText(getContext().getApplicationContext(), "score approved", Toast.LENGTH_SHORT).show();
					    	// Only a successful request reaches the callback; true marks an
					    	// approval.
					    	if (callback != null) {
					    		callback.approveOrRejectPressed(scorePosition, true);
					    	}
					    }
					    
					    @Override
					    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
							// Failure restores the buttons so the user can press again, and the
							// callback is not called.
							holder.viewFlipper.setDisplayedChild(holder.viewFlipper.indexOfChild(holder.buttonsView));
					    	System.out.println("failed to approve score");
					    	Toast.makeText(getContext().getApplicationContext(), "score approval failed", Toast.LENGTH_SHORT).show();
					    }
					    
					});
					
				}
				
			});
            
            // Mirrors the approve listener, differing only in to_do reject, the toast texts and
            // the false flag passed to the callback.
            holder.rejectButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					holder.viewFlipper.setDisplayedChild(holder.viewFlipper.indexOfChild(holder.progressBar));
			        Score score = (Score) holder.rejectButton.getTag();
			        // the row may have been recycled, so look up the position of the tagged score
			        final int scorePosition = getPosition(score);
			        
			        Session session = Session.getInstance(getContext().getApplicationContext());

			        RequestParams params = new RequestParams();
			        params.add("authenticity_token", session.csrfToken);
			        params.add("to_do", "reject");
					
					ISHttpClient.put("scores/" + score.scoreId + "/verify", params, new JsonHttpResponseHandler() {
					    
					    @Override
					    public void onSuccess(int statusCode, Header[] headers, JSONObject scoreData) {
							holder.viewFlipper.setDisplayedChild(holder.viewFlipper.indexOfChild(holder.buttonsView));
					    	Toast.makeText(getContext().getApplicationContext(), "score rejected", Toast.LENGTH_SHORT).show();
					    	if (callback != null) {
					    		callback.approveOrRejectPressed(scorePosition, false);
					    	}
					    }
					    
					    @Override
					    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
							holder.viewFlipper.setDisplayedChild(holder.viewFlipper.indexOfChild(holder.buttonsView));
					    	System.out.println("failed to approve score");
					    	Toast.makeText(getContext().getApplicationContext(), "score rejection failed", Toast.LENGTH_SHORT).show();
					    }
					    
					});
					
				}
				
			});
            
            // Tag both buttons with this row's score. The listeners read the score back at click
            // time instead of capturing position, which would go stale once the row is recycled
            // for another item.
            holder.approveButton.setTag(getItem(position));
            holder.rejectButton.setTag(getItem(position));

            convertView.setTag(holder);
		}
		else {
            ((VerificationCellViewHolder) convertView.getTag()).approveButton.setTag(getItem(position));
            ((VerificationCellViewHolder) convertView.getTag()).rejectButton.setTag(getItem(position));
		}
		
		// Both branches leave the holder in the row's tag, so it is read back the same way here.
		final VerificationCellViewHolder holder = (VerificationCellViewHolder) convertView.getTag();
		holder.playerName.setText(score.playerName);
		// A score of 25 for a skill named Juggling shows as "Juggling: 25".
		holder.scoreDescription.setText(score.skillName + ": " + score.score);
        UrlValidator urlValidator = new UrlValidator();
        // Invalid URLs cancel any pending load on this recycled ImageView and show the
        // placeholder, as in the levels list.
        if (urlValidator.isValid(score.playerImage)) {
            imageLoader.displayImage(score.playerImage, holder.playerImage, options);
        }
        else {
        	System.out.println("bad url");
		  imageLoader.cancelDisplayTask(holder.playerImage);
		  holder.playerImage.setImageResource(R.drawable.ic_pp);
        }
        
		return convertView;
	}

    private static class VerificationCellViewHolder {
	    Button approveButton;
	    Button rejectButton;
		ImageView playerImage;
		TextView playerName;
		TextView scoreDescription;
        ViewFlipper viewFlipper;
        ProgressBar progressBar;
        LinearLayout buttonsView;
	}
    
    /**
     * Lets the hosting screen react after the server accepts a verify or reject. The position is
     * the index getPosition found when the button was pressed.
     */
    public interface ScoreArrayAdapterCallback {
    	public abstract void approveOrRejectPressed(int position, boolean approved);
    }
    
    /**
     * Replaces any earlier callback; passing null stops the notifications.
     */
    public void setCallback(ScoreArrayAdapterCallback callback) {
    	this.callback = callback;
    }
	
}
