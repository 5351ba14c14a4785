/*
 * Lists training videos fetched from the videos endpoint and opens the player activity for a
 * tapped row. onViewCreated builds the adapter before it calls getVideos, so the success handler
 * can fill the adapter at once, and each success replaces what the adapter holds. A tap hands the
 * video's URL and name to VideoPlayerActivity with the timer flag off.
 */
package com.brisavik.isoccercoach.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.brisavik.isoccercoach.ISHttpClient;
import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.activities.VideoPlayerActivity;
import com.brisavik.isoccercoach.adapters.VideoArrayAdapter;
import com.brisavik.isoccercoach.model.Video;
import com.brisavik.isoccercoach.model.VideoList;
import com.segment.android.Analytics;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The training videos. A tap plays one.
 */
public class VideoTopicsFragment extends Fragment {

    protected ListView mVideoListView;
    protected VideoArrayAdapter mVideoArrayAdapter;

    /**
     * The bundle is empty and is set only so that getArguments is not null.
     */
    public static VideoTopicsFragment newInstance() {
        VideoTopicsFragment fragment = new VideoTopicsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public VideoTopicsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_topics, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        getActivity().getActionBar().setTitle("Videos");
        mVideoListView = (ListView) view.findViewById(R.id.video_topics_list_view);
        mVideoArrayAdapter = new VideoArrayAdapter(getActivity());
        mVideoListView.setAdapter(mVideoArrayAdapter);
        mVideoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem reads from the adapter, so the position matches the row as getVideos
                // last filled it.
                showVideo(mVideoArrayAdapter.getItem(position));
            }
        });
        // Runs on each view creation, including a return from the back stack, so the list is
        // fetched again then.
        getVideos();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the screen is reported; this fragment passes no start, pause or stop events to
        // Analytics.
        Analytics.screen("A-Videos View - Coach");
    }

    public void getVideos() {
        ISHttpClient.get("videos", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray videoData) {
                VideoList videoList = new VideoList();
                videoList.importDataFromJSON(videoData);
                // clear before addAll replaces the rows, so repeated fetches do not stack
                // duplicates.
                mVideoArrayAdapter.clear();
                mVideoArrayAdapter.addAll(videoList.videos);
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

    /**
     * Same extras as ScoreEntryListFragment.showSkillVideo.
     */
    public void showVideo(Video video) {
        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
        // Set to false explicitly so the player reads VIDEO_URL instead of the bundled timer clip.
        intent.putExtra("VIDEO_IS_TIMER", false);
        intent.putExtra("VIDEO_URL", video.videoUrl);
        intent.putExtra("SKILL_TITLE", video.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        getActivity().startActivity(intent);
    }
}
