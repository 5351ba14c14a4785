/*
 * Shows the current team's activity feed. It reloads the feed when the view is built, when a like
 * is pressed and when the team changes. getFeed fetches the activities endpoint and, on success,
 * builds a new FeedItemList and swaps it into the adapter; a failure only shows a short message.
 * The fragment is on the shared bus only between onResume and onPause, so a team change while it
 * is paused is not heard here. The Analytics lifecycle calls go along with the fragment's own
 * callbacks.
 */
package com.brisavik.isoccercoach.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.brisavik.isoccercoach.BusEvents.TeamChangedEvent;
import com.brisavik.isoccercoach.BusProvider;
import com.brisavik.isoccercoach.ISHttpClient;
import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.adapters.FeedItemArrayAdapter;
import com.brisavik.isoccercoach.model.FeedItem;
import com.brisavik.isoccercoach.model.FeedItemList;
import com.segment.android.Analytics;
import com.squareup.otto.Subscribe;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The current team's feed. Comments and the compose screen open on the back stack.
 */
public class TeamFeedFragment extends Fragment implements FeedItemArrayAdapter.FeedItemArrayAdapterCallback {

    protected ListView mFeedListView;
    protected Button mComposeButton;
    protected FeedItemArrayAdapter mFeedItemArrayAdapter;
    /**
     * The last list received; the adapter keeps its own copy of the items.
     */
    protected FeedItemList mFeedItemList;

    /**
     * The bundle is empty and is set only so that getArguments is not null.
     */
    public static TeamFeedFragment newInstance() {
        TeamFeedFragment fragment = new TeamFeedFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public TeamFeedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_team_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        getActivity().getActionBar().setTitle("Team Feed");
        mFeedListView = (ListView) view.findViewById(R.id.team_feed_list_view);
        mComposeButton = (Button) view.findViewById(R.id.team_feed_compose_button);
        mComposeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replace with addToBackStack lets Back return to the feed, which then builds its
                // view again and fetches the feed anew.
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, ComposeMessageFragment.newInstance())
                        .addToBackStack(null).commit();
            }
        });

        mFeedItemArrayAdapter = new FeedItemArrayAdapter(getActivity());
        // The adapter calls commentPressed and likePressed on this fragment.
        mFeedItemArrayAdapter.setCallback(this);
        mFeedListView.setAdapter(mFeedItemArrayAdapter);
        getFeed();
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
        Analytics.screen("A-Team Feed View - Coach");
        // Registered only while resumed and unregistered in onPause, so onTeamChangedEvent runs
        // only in that window.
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

    public void getFeed() {
        ISHttpClient.get("activities", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray feedData) {
                FeedItemList feedItemList = new FeedItemList();
                feedItemList.importDataFromJSON(feedData);
                setFeedItemList(feedItemList);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A reply can arrive after the user has left this screen, when there is no activity.
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "update failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    protected void setFeedItemList(FeedItemList feedItemList) {
        mFeedItemList = feedItemList;
        // The adapter is null until onViewCreated builds it; the list is stored either way.
        if (mFeedItemArrayAdapter != null) {
            // clear before addAll replaces the stories instead of appending, so a refetch does not
            // duplicate them.
            mFeedItemArrayAdapter.clear();
            mFeedItemArrayAdapter.addAll(mFeedItemList.feedItems);
        }
    }

    @Override
    public void commentPressed(FeedItem feedItem) {
        getFragmentManager().beginTransaction()
                .replace(R.id.container, FeedCommentsFragment.newInstance(feedItem))
                .addToBackStack(null).commit();
    }

    @Override
    public void likePressed(long feedItemId) {
        // Refetches the whole feed, so like counts and liked state come from the server.
        getFeed();
    }

    @Subscribe
    public void onTeamChangedEvent(TeamChangedEvent event) {
        // Refetches so the feed shows the newly current team.
        getFeed();
    }
}
