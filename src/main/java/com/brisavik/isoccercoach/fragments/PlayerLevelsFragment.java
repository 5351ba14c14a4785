/*
 * Shows the current team's player levels, either overall or for one skill chosen from a spinner,
 * and fetches them again whenever the selection or the team changes. onViewCreated wires the views
 * and seeds the spinner with a lone "Overall" entry. It then requests the skill list and the
 * levels. setSkillList later fills the spinner with "Overall" followed by each skill name, and
 * setLevelList fills the list. A ViewFlipper shows a progress bar while a levels request is
 * pending and the list page otherwise. Bus events reach the fragment only between onResume and
 * onPause.
 */
package com.brisavik.isoccercoach.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccercoach.BusEvents.TeamChangedEvent;
import com.brisavik.isoccercoach.BusProvider;
import com.brisavik.isoccercoach.ISHttpClient;
import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.adapters.LevelsViewArrayAdapter;
import com.brisavik.isoccercoach.model.LevelList;
import com.brisavik.isoccercoach.model.Skill;
import com.brisavik.isoccercoach.model.SkillList;
import com.segment.android.Analytics;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerLevelsFragment extends Fragment {

    /**
     * Spinner labels with "Overall" at index 0, then skill names in the order of
     * mSkillList.skills, so spinner position n maps to skill n - 1.
     */
    protected ArrayList<String> mSkillNameList;
    /**
     * The last levels reply shown in the list; it stays null until the first levels request
     * succeeds.
     */
    protected LevelList mLevelList;

    /**
     * Null until the skills request succeeds. getPlayerLevels reads it only when a non-"Overall"
     * entry is selected, and such entries exist only after setSkillList has filled the spinner.
     */
    protected SkillList mSkillList;
    protected LevelsViewArrayAdapter mLevelsArrayAdapter;
    ArrayAdapter<String> mSkillsArrayAdapter;

    protected ListView mPlayerListView;
    protected Spinner mSkillPicker;
    protected ProgressBar mProgressBar;
    protected RelativeLayout mPlayerListParent;
    protected ViewFlipper mViewFlipper;
    /**
     * Popup laid over the list inside mPlayerListParent, visible only while the last levels reply
     * had no entries.
     */
    protected View mNoPlayerView;

    public static PlayerLevelsFragment newInstance() {
        PlayerLevelsFragment fragment = new PlayerLevelsFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public PlayerLevelsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.onCreate(this.getActivity().getApplicationContext());

        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_player_levels, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        getActivity().getActionBar().setTitle("Player Levels");

        mSkillPicker = (Spinner) view.findViewById(R.id.player_levels_skill_picker);
        mPlayerListView = (ListView) view.findViewById(R.id.player_levels_list_view);
        mPlayerListParent = (RelativeLayout) view.findViewById(R.id.player_levels_list_parent);
        mProgressBar = (ProgressBar) view.findViewById(R.id.player_levels_progress);
        mViewFlipper = (ViewFlipper) view.findViewById(R.id.player_levels_view_flipper);

        // Start on the list page; getPlayerLevels below switches the flipper to the progress bar.
        showProgressIndicator(false);

        mLevelsArrayAdapter = new LevelsViewArrayAdapter(getActivity());
        mPlayerListView.setAdapter(mLevelsArrayAdapter);

        // Inflated with no parent, then added to the list parent with explicit layout params so it
        // overlays the list; bringToFront keeps it drawn above the ListView.
        mNoPlayerView = getActivity().getLayoutInflater().inflate(R.layout.no_players_popup, null);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mPlayerListParent.addView(mNoPlayerView, relativeParams);
        mNoPlayerView.bringToFront();
        mNoPlayerView.setVisibility(View.INVISIBLE);

        // Seeding "Overall" lets getPlayerLevels read a selected item before the skills request
        // has returned.
        ArrayList<String> tempList = new ArrayList<String>();
        tempList.add("Overall");
        mSkillsArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, tempList);
        mSkillsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSkillPicker.setAdapter(mSkillsArrayAdapter);

        mSkillPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each new selection fetches levels for that skill; getPlayerLevels reads the
                // selection itself.
                try {
                    getPlayerLevels();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Both requests are started together, so the first levels call is made for "Overall",
        // which is the only entry at that point.
        try {
            getSkillList();
            getPlayerLevels();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Analytics.activityStart(this.getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.activityResume(this.getActivity());
        Analytics.screen("A-Player Levels View - Coach");
        // Bus events are delivered only while resumed, and onResume itself does not fetch levels
        // again.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        Analytics.activityPause(this.getActivity());
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        Analytics.activityStop(this.getActivity());
    }

    /**
     * Shows the progress bar and requests levels with players=true, adding skill_id when a
     * specific skill is selected. Because position 0 is "Overall", position minus one indexes the
     * skill list. For example, with entries Overall, A and B and position 2 selected, skill_id
     * comes from skills.get(1), which is B.
     */
    public void getPlayerLevels() throws JSONException {
        showProgressIndicator(true);

        RequestParams params = new RequestParams();
        params.add("players", "true");

        if (! ((String) mSkillPicker.getSelectedItem()).equalsIgnoreCase("Overall")) {
            int position = mSkillPicker.getSelectedItemPosition();
            params.add("skill_id", Integer.toString(mSkillList.skills.get(position - 1).skillId));
        }
        // Captured so the reply can be compared with the selection at the time it arrives.
        final int requestedPosition = mSkillPicker.getSelectedItemPosition();

        ISHttpClient.get("levels", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject levelsData) {
                // A late reply for a skill no longer selected is dropped; the newer request answers.
                if (requestedPosition != mSkillPicker.getSelectedItemPosition()) {
                    return;
                }
                // Only the reply for the current selection hides the progress bar; a dropped reply
                // leaves that to the newer request.
                showProgressIndicator(false);

                LevelList levelList = new LevelList();
                levelList.importDataFromJSONSorted(levelsData);
                setLevelList(levelList);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showProgressIndicator(false);

                // A reply can arrive after the user has left this screen, when there is no activity.
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Player levels update failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Replaces the adapter's rows with the new levels and toggles the empty-state popup. It relies
     * on onViewCreated having set mNoPlayerView.
     */
    protected void setLevelList(LevelList levelList) {
        mLevelList = levelList;

        if (mLevelsArrayAdapter != null) {
            mLevelsArrayAdapter.clear();
            mLevelsArrayAdapter.addAll(mLevelList.levels);
        }

        if (mLevelList.levels.size() == 0) {
            mNoPlayerView.setVisibility(View.VISIBLE);
        } else {
            mNoPlayerView.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Fetches all skills with no query parameters and hands them to setSkillList; a failed request
     * leaves the spinner as it was.
     */
    public void getSkillList() throws JSONException {
        ISHttpClient.get("skills", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray skills) {
                SkillList skillList = new SkillList();
                skillList.importDataFromJSON(skills);
                setSkillList(skillList);
            }

            @Override
            public void onFailure(int statusCode, Header[] header, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Rebuilds the spinner entries from scratch on each call, keeping "Overall" first so each
     * position stays one ahead of its skill index.
     */
    protected void setSkillList(SkillList skillList) {
        mSkillList = skillList;

        mSkillNameList = new ArrayList<String>();
        mSkillNameList.add("Overall");

        for (Skill tempSkill : mSkillList.skills) {
            mSkillNameList.add(tempSkill.name);
        }

        if (mSkillsArrayAdapter != null) {
            mSkillsArrayAdapter.clear();
            mSkillsArrayAdapter.addAll(mSkillNameList);
        }
    }

    /**
     * Picks the page by child index rather than a fixed position, so both views only need to be
     * direct children of the flipper.
     */
    public void showProgressIndicator(boolean show) {
        if (show) {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mProgressBar));
        } else {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mPlayerListParent));
        }
    }

    /**
     * A team change keeps the selected skill and fetches its levels again.
     */
    @Subscribe
    public void onTeamChangedEvent(TeamChangedEvent event) {
        try {
            getPlayerLevels();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
