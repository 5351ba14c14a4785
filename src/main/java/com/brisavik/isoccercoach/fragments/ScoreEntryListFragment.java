/*
 * Lets a coach enter scores for one skill across a team's players and submit them, with buttons
 * that open the skill's video or a timer video. The skill arrives through newInstance's arguments
 * and must be present before onViewCreated, which reads its name and paid-only flag. With no
 * subscription and a paid-only skill, a notice replaces the list. Otherwise levels with high
 * scores are loaded into a LevelArrayAdapter whose nextScores holds the score typed for each row.
 * Submitting posts one request per scored row, counts replies down in numberOfPlayers, and reloads
 * levels once all have answered.
 */
package com.brisavik.isoccercoach.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccercoach.BusEvents.TeamChangedEvent;
import com.brisavik.isoccercoach.BusEvents.TeamUpdatedEvent;
import com.brisavik.isoccercoach.BusProvider;
import com.brisavik.isoccercoach.ISHttpClient;
import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.Session;
import com.brisavik.isoccercoach.activities.VideoPlayerActivity;
import com.brisavik.isoccercoach.adapters.LevelArrayAdapter;
import com.brisavik.isoccercoach.model.LevelList;
import com.brisavik.isoccercoach.model.Skill;
import com.segment.android.Analytics;
import com.segment.android.models.Props;
import com.squareup.otto.Subscribe;

import java.util.LinkedList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreEntryListFragment extends Fragment {

    /**
     * The arguments key under which newInstance stores the skill.
     */
    public static final String SELECTED_SKILL = "SELECTED_SKILL";

    protected LevelList mLevelList;
    protected LevelArrayAdapter mLevelArrayAdapter;
    /**
     * Set from the arguments in onCreate and dereferenced throughout, so the fragment must be
     * built through newInstance rather than the bare constructor.
     */
    protected Skill mSkill;
    /**
     * Number of score posts still awaiting a reply; submitScoresPressed sets it, and each reply
     * lowers it, whether it succeeded or failed.
     */
    protected int numberOfPlayers;

    protected Button mSkillVideoButton;
    protected Button mTimerButton;
    protected Button mSubmitScoresButton;
    protected ListView mLevelListView;
    protected ProgressBar mProgressBar;
    protected RelativeLayout mLevelListParent;
    protected ViewFlipper mViewFlipper;
    protected View mNoPlayerView;
    /**
     * Notice shown instead of the list when the session has no subscription and the skill is
     * paid-only.
     */
    protected View mNoSubscriptionView;

    public static ScoreEntryListFragment newInstance(Skill selectedSkill) {
        ScoreEntryListFragment fragment = new ScoreEntryListFragment();

        Bundle args = new Bundle();
        // onCreate reads the skill back under the same key.
        args.putParcelable(SELECTED_SKILL, selectedSkill);
        fragment.setArguments(args);

        return fragment;
    }

    public ScoreEntryListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.onCreate(this.getActivity().getApplicationContext());

        if (getArguments() != null) {
            mSkill = getArguments().getParcelable(SELECTED_SKILL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_score_entry_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        getActivity().getActionBar().setTitle(mSkill.name);

        mSkillVideoButton = (Button) view.findViewById(R.id.skill_video_button);
        mTimerButton = (Button) view.findViewById(R.id.timer_video_button);
        mSubmitScoresButton = (Button) view.findViewById(R.id.submit_scores_button);

        mLevelListView = (ListView) view.findViewById(R.id.score_entry_player_list);
        mLevelArrayAdapter = new LevelArrayAdapter(this.getActivity());
        mLevelListView.setAdapter(mLevelArrayAdapter);
        mLevelListParent = (RelativeLayout) view.findViewById(R.id.score_entry_list_parent);

        mTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimerVideo();
            }
        });

        mSkillVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSkillVideo();
            }
        });

        mSubmitScoresButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitScoresPressed();
            }
        });

        mProgressBar = (ProgressBar) view.findViewById(R.id.skill_entry_progress);
        mViewFlipper = (ViewFlipper) view.findViewById(R.id.skill_entry_view_flipper);
        // Start on the list page; getPlayerLevels switches to the progress bar while its request
        // is pending.
        showProgressIndicator(false);


        // Both overlays come from the inflated layout and start hidden; setLevelList and the
        // subscription check decide which one to show.
        mNoPlayerView = view.findViewById(R.id.score_entry_view_no_players);
        mNoPlayerView.setVisibility(View.INVISIBLE);
        mNoSubscriptionView = view.findViewById(R.id.score_entry_no_subscription);
        mNoSubscriptionView.setVisibility(View.INVISIBLE);

        // A currentSubscription of -1 together with a paid-only skill blocks loading. The notice
        // is shown and the session is asked to update the team. The TeamUpdatedEvent handler
        // repeats this same check and loads levels once it passes.
        Session session = Session.getInstance(this.getActivity().getApplicationContext());
        if (session.currentSubscription == -1 && mSkill.paidOnly) {
            mNoSubscriptionView.setVisibility(View.VISIBLE);
            session.updateCurrentTeamSession();
        } else {
            try {
                getPlayerLevels();
            } catch (JSONException e) {
                e.printStackTrace();
            }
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
        Analytics.screen("A-Score Entry View - Coach");
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        Analytics.activityPause(this.getActivity());
        super.onPause();

        // Hides the soft keyboard from whichever view has focus, so a keyboard opened for a score
        // field does not stay up after the screen pauses.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        Analytics.activityStop(this.getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Replaces the rows with the new levels and shows the no-players view when there are none.
     */
    protected void setLevelList(LevelList levelList) {
        mLevelList = levelList;

        if (mLevelArrayAdapter != null) {
            mLevelArrayAdapter.clear();
            mLevelArrayAdapter.addAll(mLevelList.levels);
        }

        if (mLevelList.levels.size() == 0) {
            mNoPlayerView.setVisibility(View.VISIBLE);
        } else {
            mNoPlayerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posts one score for each row whose nextScores entry is non-null, then clears all entered
     * scores. For example, five rows with scores typed in rows 1 and 3 give anyScores true,
     * numberOfPlayers 2, and two posts. The second reply to arrive drops the count to 0, and
     * checkForScoresComplete then reloads levels.
     */
    public void submitScoresPressed() {
        Session session = Session.getInstance(this.getActivity().getApplicationContext());

        boolean anyScores = false;
        // Reset before counting so the count from an earlier submission does not carry over.
        numberOfPlayers = 0;
        if (mLevelArrayAdapter != null) {
            showProgressIndicator(true);
            for (int x = 0; x < mLevelArrayAdapter.getCount(); x++) {
                // nextScores is indexed by row position; rows left null are skipped and get no
                // post.
                if (mLevelArrayAdapter.nextScores.get(x) != null) {
                    anyScores = true;
                    numberOfPlayers++;
                    RequestParams params = new RequestParams();
                    // Each post carries the session's CSRF token, the skill id, the session's
                    // account id as score[verifiable_id], and the row's player id with its score.
                    params.add("authenticity_token", session.csrfToken);
                    params.add("score[skill_id]", Integer.toString(mSkill.skillId));
                    params.add("score[verifiable_id]", Integer.toString(session.accountId));
                    params.add("score[player_id]", Integer.toString(mLevelArrayAdapter.getItem(x).playerId));
                    params.add("score[score]", Integer.toString(mLevelArrayAdapter.nextScores.get(x)));

                    ISHttpClient.post("scores", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject scoreData) {
                            System.out.println("successful score submission with data " + scoreData.toString());
                            // Success and failure both count down, so completion fires once every
                            // post has answered, whatever the outcome.
                            numberOfPlayers--;
                            checkForScoresComplete();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject responseObject) {
                            System.out.println("failed score submission with code " + Integer.toString(statusCode));
                            // A reply can arrive after the user has left this screen, when there is no activity.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity().getApplicationContext(), "Score entry failed for player", Toast.LENGTH_SHORT).show();
                            }
                            numberOfPlayers--;
                            checkForScoresComplete();
                        }
                    });
                }
            }
        }
        // With no non-null score, or with no adapter, nothing was posted, so the progress bar is
        // hidden here instead of by checkForScoresComplete.
        if (!anyScores) {
            showProgressIndicator(false);
            Toast.makeText(getActivity().getApplicationContext(), "No scores entered", Toast.LENGTH_SHORT).show();
        } else {
            // Replaces the typed scores with one null per current row and redraws, so the adapter
            // no longer holds the submitted scores while the posts are in flight.
            mLevelArrayAdapter.nextScores = new LinkedList<Integer>();
            for (int i = 0; i < mLevelArrayAdapter.getCount(); i++) {
                mLevelArrayAdapter.nextScores.add(null);
            }
            mLevelArrayAdapter.notifyDataSetChanged();
        }

        // Dismisses the keyboard after a submit attempt, whether or not anything was sent.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

    }

    /**
     * Logs a timer event to analytics, then opens the video player in timer mode with an empty URL
     * and the skill's name as title.
     */
    public void showTimerVideo() {
        Analytics.track("A-timerVideoStarted", new Props(
                "category", "timer",
                "label", "Coach"
        ));

        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
        intent.putExtra("VIDEO_IS_TIMER", true);
        intent.putExtra("VIDEO_URL", "");
        intent.putExtra("SKILL_TITLE", mSkill.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        getActivity().startActivity(intent);
    }

    /**
     * Opens the same player for the skill's own video, passing its URL and name; unlike the timer,
     * it sends no analytics event.
     */
    public void showSkillVideo() {
        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
        intent.putExtra("VIDEO_IS_TIMER", false);
        intent.putExtra("VIDEO_URL", mSkill.videoUrl);
        intent.putExtra("SKILL_TITLE", mSkill.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        getActivity().startActivity(intent);
    }

    /**
     * Runs after each score reply and acts only when the outstanding count reaches zero or below.
     * It then confirms the save, logs the post event and reloads the levels with their high
     * scores.
     */
    public void checkForScoresComplete() {

        if (numberOfPlayers <= 0) {
            try {
                // The toast needs a live activity; the analytics event and the reload still run
                // without one.
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Scores Saved", Toast.LENGTH_SHORT).show();
                }

                Analytics.track("A-postScores", new Props(
                        "category", "scores",
                        "label", "Coach"
                ));

                getPlayerLevels();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests levels for this skill only, with high scores and players included, and shows the
     * progress bar until the reply arrives.
     */
    public void getPlayerLevels() throws JSONException {
        showProgressIndicator(true);

        RequestParams params = new RequestParams();
        params.add("high_scores", "true");
        params.add("players", "true");
        params.add("skill_id", Integer.toString(mSkill.skillId));

        ISHttpClient.get("levels", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject levelsData) {
                showProgressIndicator(false);

                LevelList levelList = new LevelList();
                // Uses the plain import here, whereas the player levels screen uses the sorted
                // one.
                levelList.importDataFromJSON(levelsData);
                setLevelList(levelList);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showProgressIndicator(false);

                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Scores update failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Picks the flipper page by child index, so both views must be direct children of
     * mViewFlipper.
     */
    public void showProgressIndicator(boolean show) {
        if (show) {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mProgressBar));
        } else {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mLevelListParent));
        }
    }

    /**
     * Runs the subscription check from onViewCreated again. When access is blocked, it empties the
     * list and hides the no-players view so only the subscription notice shows; otherwise it hides
     * the notice and reloads levels.
     */
    @Subscribe
    public void onTeamUpdatedEvent(TeamUpdatedEvent event) {
        Session session = Session.getInstance(this.getActivity().getApplicationContext());
        if (session.currentSubscription == -1 && mSkill.paidOnly) {
            mNoPlayerView.setVisibility(View.INVISIBLE);
            mNoSubscriptionView.setVisibility(View.VISIBLE);
            if (mLevelArrayAdapter != null) {
                mLevelArrayAdapter.clear();
                // clear drops the rows shown before the check, and the rows are then refilled from
                // a new LevelList.
                mLevelArrayAdapter.addAll(new LevelList().levels);
            }
        } else {
            mNoSubscriptionView.setVisibility(View.INVISIBLE);
            try {
                getPlayerLevels();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the same gate after a team change, so a paid-only skill stays blocked or becomes
     * available according to the session's current subscription.
     */
    @Subscribe
    public void onTeamChangedEvent(TeamChangedEvent event) {
        Session session = Session.getInstance(this.getActivity().getApplicationContext());
        if (session.currentSubscription == -1 && mSkill.paidOnly) {
            mNoPlayerView.setVisibility(View.INVISIBLE);
            mNoSubscriptionView.setVisibility(View.VISIBLE);
            if (mLevelArrayAdapter != null) {
                mLevelArrayAdapter.clear();
                mLevelArrayAdapter.addAll(new LevelList().levels);
            }
        } else {
            mNoSubscriptionView.setVisibility(View.INVISIBLE);
            try {
                getPlayerLevels();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
