/*
 * Binds players to score-entry rows with name, high score, profile image and an editable field for
 * a new score. Typed values are kept in nextScores, a list parallel to the adapter's items by
 * position, so entries survive row recycling and can be read back later. Each row owns one
 * ScoreEditWatcher; getView mutes it, refills the field from nextScores, points it at the current
 * position and turns it back on. That order makes the watcher store only what the user types, into
 * the slot of the item the row shows now.
 */
package com.brisavik.isoccercoach.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.model.Level;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.validator.routines.UrlValidator;

public class LevelArrayAdapter extends ArrayAdapter<Level> {

    int LAYOUT_RESOURCE_ID = R.layout.score_entry_item_view;

    protected ImageLoader imageLoader;
    DisplayImageOptions options;

    /**
     * One slot per item; null means nothing entered yet. The array constructor and addAll create
     * it.
     */
    public LinkedList<Integer> nextScores;

    private static class LevelCellViewHolder {
        TextView playerNameTextView;
        ImageView playerImage;
        TextView playerHighScoreView;
        EditText nextScoreEditText;
        /**
         * Created once per inflated row and kept with it, then retargeted to a new position on
         * every bind.
         */
        ScoreEditWatcher mWatcher;
    }

    public LevelArrayAdapter(Context context) {
        super(context, R.layout.score_entry_item_view);
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_pp)
                .cacheInMemory(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(5))
                .build();
    }

    /**
     * Starts with one null slot per given item, so positions 0 through length-1 all have a slot.
     */
    public LevelArrayAdapter(Context context, Level[] objects) {
        super(context, R.layout.score_entry_item_view, objects);
        nextScores = new LinkedList<>();
        for (int i = 0; i < objects.length; i++) {
            nextScores.add(null);
        }
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_pp)
                .cacheInMemory(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(5))
                .build();
    }

    /**
     * Replaces nextScores with one null slot per item the adapter now holds, dropping every score
     * entered before.
     */
    public void addAll(List<Level> collection)  {
        // getCount includes items added earlier, so e.g. 3 existing plus 2 new items yield 5 null
        // slots.
        super.addAll(collection);
        nextScores = new LinkedList<>();
        for (int i = 0; i < getCount(); i++) {
            nextScores.add(null);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is the row from the list the user is re-using, if its not
        // filled out we can just
        // create a new one, if it is filled out we can reuse it
        Level level = getItem(position);
        LevelCellViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new LevelCellViewHolder();

            rowView = inflater.inflate(LAYOUT_RESOURCE_ID, parent, false);
            holder.playerNameTextView = (TextView) rowView.findViewById(R.id.player_name);
            holder.playerHighScoreView = (TextView) rowView.findViewById(R.id.player_high_score_label);

            holder.playerImage = (ImageView) rowView.findViewById(R.id.player_image);
            holder.mWatcher = new ScoreEditWatcher();
            holder.nextScoreEditText = (EditText) rowView.findViewById(R.id.player_score_entry_edit_text);
            holder.nextScoreEditText.addTextChangedListener(holder.mWatcher);
            rowView.setTag(holder);
        } else {
            // get proper attributes by grabbing the ones stored in the cell
            // belonging to that row
            // when its loaded
            holder = (LevelCellViewHolder) rowView.getTag();

        }
        holder.playerNameTextView.setText(level.playerName);
        holder.playerHighScoreView.setText("High Score: " + level.highScore);
        // disable the watcher while the recycled field is refilled so it does not overwrite stored scores
        holder.mWatcher.setActive(false);
        // Read by position, so nextScores needs a slot for every position the list shows.
        if (this.nextScores.get(position) != null) {
            // A stored score is shown again, e.g. slot 2 holding 37 puts "37" into that row's
            // field; an empty slot clears text left from the row's previous player.
            holder.nextScoreEditText.setText(nextScores.get(position).toString(), TextView.BufferType.EDITABLE);
        } else {
            holder.nextScoreEditText.setText("", TextView.BufferType.EDITABLE);
        }
        // The position is set before the watcher is turned back on, so the first keystroke lands
        // in this row's slot.
        holder.mWatcher.setPosition(position);
        holder.mWatcher.setActive(true);

        UrlValidator urlValidator = new UrlValidator();
        if (urlValidator.isValid(level.playerImage)) {
            imageLoader.displayImage(level.playerImage, holder.playerImage, options);
        } else {
            System.out.println("bad url");
            imageLoader.cancelDisplayTask(holder.playerImage);
            holder.playerImage.setImageResource(R.drawable.ic_pp);
        }

        return rowView;
    }

    /**
     * An inner, non-static class, so it writes to the adapter's current nextScores, including a
     * list swapped in by addAll.
     */
    class ScoreEditWatcher implements TextWatcher {

        private int mPosition;
        private boolean mActive;

        void setPosition(int position) {
            mPosition = position;
        }

        void setActive(boolean isActive) {
            mActive = isActive;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Inactive while getView refills the field, so text set in code is not taken as user
            // input.
            if (mActive) {
                try {
                    // Runs after every edit, so typing "12" stores 1 and then 12. Text that is not
                    // a whole int, such as an empty field, a lone "-" or a number past int range,
                    // is ignored and the slot keeps its previous value.
                    Integer tempInt = Integer.parseInt(s.toString());
                    nextScores.set(mPosition,tempInt);
                    System.out.println("saved number " + tempInt + " at " + mPosition);
                } catch (NumberFormatException e) {

                }
                System.out.println("edited text");
            }
        }

    }
}
