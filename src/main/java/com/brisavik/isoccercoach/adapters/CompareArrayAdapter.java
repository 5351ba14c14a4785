/*
 * Builds the rows of a skill comparison. The list items are skill names, and two maps keyed by
 * skill name supply the standard and the high score shown beside each. The three setters can be
 * called in any order, because getView looks each skill up at draw time and shows "-" for a
 * missing entry. setLevelsArray sums and counts high scores per skill, so the same code yields one
 * player's score or a team mean, depending on how many entries share a skill name.
 */
package com.brisavik.isoccercoach.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brisavik.isoccercoach.R;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row per skill name: the standard for the chosen age and gender beside the player's high
 * score, or the team's average high score.
 */
public class CompareArrayAdapter extends ArrayAdapter<String> {

    int LAYOUT_RESOURCE_ID = R.layout.compare_item_view;

    protected Map<String, Integer> mStandards = new HashMap<String, Integer>();
    protected Map<String, Float> mHighScores = new HashMap<String, Float>();
    protected boolean mTeamAverage;

    private static class CompareCellViewHolder {
        TextView skillName;
        TextView standard;
        TextView highScore;
    }

    public CompareArrayAdapter(Context context) {
        super(context, R.layout.compare_item_view);
    }

    public void setSkillsArray(List<String> skills) {
        // clear and addAll replace the rows, and ArrayAdapter by default refreshes the list itself
        // after each change.
        clear();
        addAll(skills);
    }

    public void setCompareArray(JSONArray standards) {
        mStandards = new HashMap<String, Integer>();
        for (int i = 0; i < standards.length(); i++) {
            JSONObject standard = standards.optJSONObject(i);
            // A repeated skill name keeps the last score; a missing score reads as 0.
            mStandards.put(standard.optString("skill_name"), standard.optInt("score"));
        }
        notifyDataSetChanged();
    }

    /**
     * For the team, each skill gets the mean of the high scores given for it; for one player,
     * that player's high score.
     */
    public void setLevelsArray(JSONArray levels, boolean teamAverage) {
        mTeamAverage = teamAverage;
        Map<String, Float> sums = new HashMap<String, Float>();
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (int i = 0; i < levels.length(); i++) {
            JSONObject level = levels.optJSONObject(i);
            String skill = level.optString("skill_name");
            Float sum = sums.get(skill);
            Integer count = counts.get(skill);
            // Sums are kept as floats so the division below is not truncated to a whole number; a
            // missing high_score adds 0 but still counts.
            sums.put(skill, (sum == null ? 0 : sum) + level.optInt("high_score"));
            counts.put(skill, (count == null ? 0 : count) + 1);
        }
        mHighScores = new HashMap<String, Float>();
        for (String skill : sums.keySet()) {
            // Every summed skill also has a count of at least 1, so the division never divides by
            // zero. For example, high scores 7, 8 and 10 for one skill give 25 / 3, shown as 8.3.
            mHighScores.put(skill, sums.get(skill) / counts.get(skill));
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(LAYOUT_RESOURCE_ID, parent, false);
            CompareCellViewHolder holder = new CompareCellViewHolder();
            holder.skillName = (TextView) rowView.findViewById(R.id.compare_skill_name);
            holder.standard = (TextView) rowView.findViewById(R.id.compare_standard);
            holder.highScore = (TextView) rowView.findViewById(R.id.compare_high_score);
            rowView.setTag(holder);
        }
        CompareCellViewHolder holder = (CompareCellViewHolder) rowView.getTag();

        String skill = getItem(position);
        holder.skillName.setText(skill);
        Integer standard = mStandards.get(skill);
        holder.standard.setText("Standard: " + (standard == null ? "-" : standard.toString()));
        Float highScore = mHighScores.get(skill);
        // The "#.#" pattern keeps at most one decimal place and drops a trailing zero, so 8.0
        // shows as 8.
        String scoreText = highScore == null ? "-" : new DecimalFormat("#.#").format(highScore);
        // The flag changes only the label; the number is worked out the same way in both cases.
        holder.highScore.setText((mTeamAverage ? "Team Avg: " : "High: ") + scoreText);
        return rowView;
    }
}
