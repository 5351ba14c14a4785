/*
 * Shows the current team's profile (name, points, level badge and picture, all read from the
 * Session singleton) above a leaderboard fetched from the "leaderboards" endpoint. onViewCreated
 * binds the views, makes the three range radio buttons re-fetch, fills the profile and starts the
 * first fetch. A ViewFlipper shows a progress bar while a request is pending and the leaderboard
 * area otherwise. The fragment is registered on the event bus only between onResume and onPause.
 * While registered, a team update refreshes the profile, and a team change refreshes both the
 * profile and the leaderboard.
 */
package com.brisavik.isoccercoach.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.brisavik.isoccercoach.BusEvents.TeamChangedEvent;
import com.brisavik.isoccercoach.BusEvents.TeamUpdatedEvent;
import com.brisavik.isoccercoach.BusProvider;
import com.brisavik.isoccercoach.Common;
import com.brisavik.isoccercoach.ISHttpClient;
import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.Session;
import com.brisavik.isoccercoach.adapters.LeaderboardArrayAdapter;
import com.brisavik.isoccercoach.model.LeaderboardList;
import com.segment.android.Analytics;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;

import org.apache.commons.validator.routines.UrlValidator;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoachProfileFragment extends Fragment {

    protected LeaderboardList mLeaderboardList;
    protected ImageView mTeamProfileImageView;
    protected TextView mTeamTitleView;
    protected TextView mTeamPointsView;
    protected ImageView mTeamLevelImage;
    protected TextView mTeamLevelTextView;
    protected LeaderboardArrayAdapter mLeaderboardArrayAdapter;
    protected ListView mLeaderboardListView;
    protected RadioButton mRadioOverall;
    protected RadioButton mRadioMonth;
    protected RadioButton mRadioWeek;
    protected ProgressBar mProgressBar;
    protected View mNoPlayerView;
    protected RelativeLayout mLeaderboardParent;
    protected ViewFlipper mViewFlipper;

    protected ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
    /**
     * Shared display settings for the team picture: the ic_pp drawable is shown while loading,
     * decoded images are kept in the memory cache, EXIF orientation is applied, and corners are
     * rounded with a radius of 10.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_pp)
            .cacheInMemory(true)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(10))
            .build();

    /**
     * The arguments bundle is empty and nothing reads it. The image loader is fetched here and
     * again in onCreate, so every instance uses the singleton.
     */
    public static CoachProfileFragment newInstance() {
        CoachProfileFragment fragment = new CoachProfileFragment();
        fragment.imageLoader = ImageLoader.getInstance(); // Get singleton instance
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(getActivity().getApplicationContext());
        imageLoader = ImageLoader.getInstance(); // Get singleton instance
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coach_profile, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstance) {
        super.onViewCreated(rootView, savedInstance);
        Session.getInstance(getActivity().getApplicationContext());
        getActivity().getActionBar().setTitle("iSoccer Coach");
        // Every view lookup must finish before showProgressIndicator, updateProfileInfo and
        // getLeaderboards run, because those methods read these fields.
        mLeaderboardListView = (ListView) rootView.findViewById(R.id.leaderboard_listview);
        mTeamProfileImageView = (ImageView)rootView.findViewById(R.id.profile_image_view);
        mTeamTitleView = (TextView) rootView.findViewById(R.id.profile_team_name);
        mTeamPointsView = (TextView)rootView.findViewById(R.id.profile_team_points);
        mTeamLevelTextView = (TextView)rootView.findViewById(R.id.profile_level_label);
        mTeamLevelImage = (ImageView) rootView.findViewById(R.id.profile_level_image);
        mLeaderboardParent = (RelativeLayout) rootView.findViewById(R.id.leaderboard_list_parent);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.profile_progress);
        mViewFlipper = (ViewFlipper) rootView.findViewById(R.id.profile_view_flipper);
        // Starts on the leaderboard page of the flipper; getLeaderboards switches to the progress
        // bar once a request is sent.
        showProgressIndicator(false);
        mRadioOverall = (RadioButton) rootView.findViewById(R.id.profile_radio_overall);
        mRadioMonth = (RadioButton) rootView.findViewById(R.id.profile_radio_month);
        mRadioWeek = (RadioButton) rootView.findViewById(R.id.profile_radio_week);
        // The three buttons share one handler. A RadioButton is already checked when its click
        // listener runs, so the new fetch sees the newly chosen range.
        mRadioOverall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonClicked(view);
            }
        });
        mRadioMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonClicked(view);
            }
        });
        mRadioWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonClicked(view);
            }
        });

        // The adapter is attached before the first fetch so that setLeaderboardList has an adapter
        // to fill.
        mLeaderboardArrayAdapter = new LeaderboardArrayAdapter(getActivity());
        mLeaderboardListView.setAdapter(mLeaderboardArrayAdapter);
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Comfortaa-Bold.ttf");
        mTeamLevelTextView.setTypeface(typeFace);
        mTeamPointsView.setTypeface(typeFace);
        mNoPlayerView = rootView.findViewById(R.id.profile_view_no_players);
        // Hidden until a result comes back; setLeaderboardList shows it only when the list is
        // empty.
        mNoPlayerView.setVisibility(View.INVISIBLE);
        updateProfileInfo();
        try {
            getLeaderboards();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.activityStart(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.activityResume(getActivity());
        Analytics.screen("A-Profile View - Coach");
        // Registration in onResume and unregistration in onPause must stay paired, so bus events
        // reach this fragment only while it is resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        Analytics.activityPause(getActivity());
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.activityStop(getActivity());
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
     * The range comes from whichever radio button is checked: month sends range=month and week
     * sends range=week. Overall sends no range parameter, leaving the choice of default to the
     * server.
     */
    public void getLeaderboards() throws JSONException {
        showProgressIndicator(true);
        Session.getInstance(getActivity().getApplicationContext());
        RequestParams params = new RequestParams();
        if (mRadioMonth.isChecked()) {
            params.add("range", "month");
        }
        else if (mRadioWeek.isChecked()) {
            params.add("range", "week");
        }
        ISHttpClient.get("leaderboards", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray leaderboardData) {
                // The JSON array is parsed into a fresh LeaderboardList, which replaces the
                // previous one as a whole rather than being merged into it.
                LeaderboardList newList = new LeaderboardList();
                newList.importDataFromJSON(leaderboardData);
                setLeaderboardList(newList);
                showProgressIndicator(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showProgressIndicator(false);
                // A reply can arrive after the user has left this screen, when there is no activity.
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "update failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stores the list and refills the adapter. The empty-state view is hidden whenever the adapter
     * is refilled and shown again if the list has no entries, so a result with zero entries shows
     * the no-players view over an empty list.
     */
    protected void setLeaderboardList(LeaderboardList l) {
        mLeaderboardList = l;
        if (mLeaderboardArrayAdapter != null) {
            mLeaderboardArrayAdapter.clear();
            mLeaderboardArrayAdapter.addAll(mLeaderboardList.leaderboards);
            mNoPlayerView.setVisibility(View.INVISIBLE);
        }
        if (mLeaderboardList.leaderboards.size() == 0) {
            mNoPlayerView.setVisibility(View.VISIBLE);
        }

    }

    @Subscribe
    public void onTeamUpdatedEvent(TeamUpdatedEvent event) {
        System.out.println("team updated reported to profile");
        updateProfileInfo();
    }

    @Subscribe
    public void onTeamChangedEvent(TeamChangedEvent event) {
        System.out.println("caught team change in profile fragment");
        updateProfileInfo();
        try {
            getLeaderboards();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads everything from the session, so it can be called at any time after the views are bound
     * to show the current team.
     */
    public void updateProfileInfo() {
        Session s = Session.getInstance(getActivity().getApplicationContext());
        mTeamTitleView.setText(s.currentTeamName);
        mTeamPointsView.setText(Integer.toString(s.totalPoints));
        // The "#.#" pattern keeps at most one decimal place: a level of 3.46 shows as "3.5", and
        // 3.0 shows as "3". The same level also picks the text colour and the badge image.
        mTeamLevelTextView.setText(new DecimalFormat("#.#").format(s.overallLevel));
        mTeamLevelTextView.setTextColor(Common.colorForBadgeTextForLevel(s.overallLevel));
        mTeamLevelImage.setImageResource(Common.badgeForLevel(s.overallLevel));
        UrlValidator urlValidator = new UrlValidator();
        // A valid URL starts an asynchronous load with the shared options. Otherwise, any pending
        // load for this view is cancelled so it cannot overwrite the placeholder set next.
        if (urlValidator.isValid(s.largeThumb)) {
            imageLoader.displayImage(s.largeThumb, mTeamProfileImageView, options);
        }
        else {
            System.out.println("bad url");
            imageLoader.cancelDisplayTask(mTeamProfileImageView);
            mTeamProfileImageView.setImageResource(R.drawable.ic_pp);
        }
    }

    /**
     * The clicked view is not used; getLeaderboards works out the range from the buttons' checked
     * state.
     */
    public void onRadioButtonClicked(View view) {
        try {
            getLeaderboards();
        } catch (JSONException e) {
            System.out.println("something went wrong with get leaderboards called from radio click");
        }
    }

    public void showProgressIndicator(boolean show) {
        if (show) {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mProgressBar));
        } else {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mLeaderboardParent));
        }
    }
}
