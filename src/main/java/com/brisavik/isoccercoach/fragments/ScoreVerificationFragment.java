/*
 * Shows the coach the scores still awaiting verification and lets them approve every listed score
 * at once. onViewCreated wires the views and adapter, then getScores requests scores in state
 * "unverified", and setScoreList fills the adapter and the approve-all label from the reply. While
 * a request is pending, the ViewFlipper shows the progress bar in place of the list. Approve-all
 * sends one PUT per score and counts outstanding replies in numberOfScores; when that count
 * reaches zero the list is fetched again. The fragment is on the event bus only between onResume
 * and onPause, and the adapter callback also triggers a reload after a single approve or reject.
 */
package com.brisavik.isoccercoach.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccercoach.BusEvents.TeamChangedEvent;
import com.brisavik.isoccercoach.BusProvider;
import com.brisavik.isoccercoach.ISHttpClient;
import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.Session;
import com.brisavik.isoccercoach.adapters.ScoreArrayAdapter;
import com.brisavik.isoccercoach.model.Score;
import com.brisavik.isoccercoach.model.ScoreList;
import com.segment.android.Analytics;
import com.segment.android.models.Props;
import com.squareup.otto.Subscribe;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreVerificationFragment extends Fragment implements ScoreArrayAdapter.ScoreArrayAdapterCallback {

    protected Button mVerifyAllButton;
    protected TextView mVerifyAllTextView;
    protected ListView mVerificationListView;
    protected ScoreList mScoreList;
    protected ScoreArrayAdapter mScoreArrayAdapter;
    protected ProgressBar mProgressBar;
    protected ViewFlipper mViewFlipper;
    /**
     * Number of verify requests from approveAllScores still awaiting a reply; raised once per
     * score sent and lowered in each success or failure callback.
     */
    protected int numberOfScores;

    /**
     * Attaches an empty Bundle so getArguments never returns null for instances built here.
     */
    public static ScoreVerificationFragment newInstance() {
        ScoreVerificationFragment fragment = new ScoreVerificationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ScoreVerificationFragment() {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_score_verification, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        getActivity().getActionBar().setTitle("Verify Scores");
        mVerifyAllButton = (Button) view.findViewById(R.id.verification_view_approve_all_button);
        mVerifyAllTextView = (TextView) view.findViewById(R.id.verification_view_approve_all_text);
        mVerificationListView = (ListView) view.findViewById(R.id.verification_list_view);
        mViewFlipper = (ViewFlipper) view.findViewById(R.id.verification_view_flipper);
        mProgressBar = (ProgressBar) view.findViewById(R.id.verification_view_progress);

        // Starts on the list child; getScores below switches to the progress bar until its reply
        // arrives.
        showProgressIndicator(false);

        mVerifyAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mScoreList is null until the first fetch succeeds, and an empty list has nothing
                // to send, so both cases make the button do nothing.
                if(mScoreList != null && mScoreList.scores.size()>0) {
                    approveAllScores();
                }
            }
        });

        mScoreArrayAdapter = new ScoreArrayAdapter(getActivity());

        mVerificationListView.setAdapter(mScoreArrayAdapter);
        // Registers this fragment so the adapter can report row approvals and rejections through
        // approveOrRejectPressed.
        mScoreArrayAdapter.setCallback(this);

        try {
            getScores();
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
        Analytics.screen("A-Approve Scores View - Coach");
        // Pairs with unregister in onPause so TeamChangedEvent reaches this fragment only while it
        // is resumed.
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
     * Asks the server for unverified scores only; both callbacks hide the progress bar, and a
     * failure shows a toast when an activity is still attached.
     */
    public void getScores() throws JSONException {
        showProgressIndicator(true);
        RequestParams params = new RequestParams();
        params.add("state", "unverified");
        ISHttpClient.get( "scores", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray scoreData) {
                ScoreList scoreList = new ScoreList();
                scoreList.importDataFromJSON(scoreData);
                // Replaces the whole displayed list with the new reply rather than merging it with
                // the old one.
                ScoreVerificationFragment.this.setScoreList(scoreList);
                showProgressIndicator(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showProgressIndicator(false);
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "update failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Replaces the adapter contents and sets the approve-all label by count: 0 gives "No scores to
     * approve" with the button hidden, 1 gives "Approve 1 score", 5 gives "Approve all 5 scores".
     * The label and button are used without null checks, so onViewCreated must have run first.
     */
    protected void setScoreList(ScoreList scoreList) {
        mScoreList = scoreList;
        if (mScoreArrayAdapter!=null) {
            mScoreArrayAdapter.clear();
            mScoreArrayAdapter.addAll(mScoreList.scores);
        }
        if (scoreList.scores.size()==1) {
            mVerifyAllTextView.setText("Approve 1 score");
            mVerifyAllButton.setVisibility(View.VISIBLE);
        }
        else if(scoreList.scores.size()==0) {
            mVerifyAllTextView.setText("No scores to approve");
            mVerifyAllButton.setVisibility(View.GONE);
        }
        else {
            mVerifyAllButton.setVisibility(View.VISIBLE);
            mVerifyAllTextView.setText("Approve all " + scoreList.scores.size() + " scores");
        }
    }

    public void approveAllScores() {
        System.out.println("approve all scores");
        showProgressIndicator(true);
        // Reset before the loop so the count starts from this batch alone.
        numberOfScores = 0;
        Session session = Session.getInstance(getActivity().getApplicationContext());
        for (Score score : mScoreList.scores) {
            // After the loop this equals the number of PUTs sent, for example 3 for three listed
            // scores.
            numberOfScores++;
            RequestParams params = new RequestParams();
            // Each PUT carries the CSRF token held by the Session singleton.
            params.add("authenticity_token", session.csrfToken);
            params.add("to_do", "verify");
            ISHttpClient.put("scores/" + score.scoreId + "/verify", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject scoreData) {
                    // Success and failure both decrement, so a failed approval still counts as
                    // finished and the batch can complete.
                    numberOfScores--;
                    checkForScoresComplete();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    System.out.println("failed to approve score");
                    numberOfScores--;
                    checkForScoresComplete();
                }
            });
        }
    }

    /**
     * Acts only once every reply is in: with three PUTs, replies leave the count at 2, then 1,
     * then 0, and only the third hides the progress bar, shows the toast, records the event and
     * reloads.
     */
    public void checkForScoresComplete() {
        if(numberOfScores<=0) {
            showProgressIndicator(false);
            try {
                // A reply can arrive after the user has left this screen, when there is no activity.
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Scores Approved", Toast.LENGTH_SHORT).show();
                }
                Analytics.track("A-approveMultipleScores", new Props("category", "scores", "label", "Coach"));
                // Reloading drops the approved scores, since only unverified ones are requested.
                getScores();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Selects the child by looking up the view's index, so the order of children in the flipper's
     * layout does not matter.
     */
    public void showProgressIndicator(boolean show) {
        if(show) {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mProgressBar));
        }
        else {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mVerificationListView));
        }
    }

    @Subscribe
    public void onTeamChangedEvent(TeamChangedEvent event) {
        System.out.println("caught team change in score verification fragment");
        try {
            getScores();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Invoked by the adapter with the row position and the choice; position is not used, and the
     * whole unverified list is fetched again after the event is recorded.
     */
    @Override
    public void approveOrRejectPressed(int position, boolean approved) {
        System.out.println("score approved in arrayadapter");
        if (approved) {
            Analytics.track("A-approveScore", new Props("category", "scores", "label", "Coach"));
        }
        else {
            Analytics.track("A-rejectScore", new Props("category", "scores", "label", "Coach"));
        }
        try {
            getScores();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
