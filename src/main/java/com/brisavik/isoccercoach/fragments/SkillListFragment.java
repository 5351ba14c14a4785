/*
 * Shows the skills fetched from the server and opens a score-entry screen for the skill the user
 * taps. onCreateView creates a view holder that supplies the layout id, and onViewCreated fills
 * the holder's view references, sets the adapter and tap handling, then calls getSkillList. A
 * successful reply builds a SkillList, stores it in the fragment arguments and in the adapter, and
 * switches the flipper to the list. A failure also switches to the list and shows a toast. The
 * progress child is never selected in this class, so it appears only if the layout displays it
 * first.
 */
package com.brisavik.isoccercoach.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.brisavik.isoccercoach.ISHttpClient;
import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.adapters.SkillArrayAdapter;
import com.brisavik.isoccercoach.model.SkillList;
import com.segment.android.Analytics;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkillListFragment extends Fragment {

    protected SkillListViewHolder mViewHolder;
    protected SkillList mSkillList;
    protected SkillArrayAdapter mSkillArrayAdapter;

    /**
     * The empty Bundle is needed because setSkillList writes into getArguments, which is null for
     * an instance made with the bare constructor.
     */
    public static SkillListFragment newInstance() {
        SkillListFragment fragment = new SkillListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SkillListFragment() {
    }

    protected void setSkillList(SkillList skillList) {
        // Stores the list as a Parcelable under the key defined in SkillListFragmentState.
        this.getArguments().putParcelable(SkillListFragmentState.KEY_FRAGMENT_SKILL_LIST_DATA, skillList);
        mSkillList = skillList;
        // Skips refreshing the list view when the adapter does not exist yet.
        if (mSkillArrayAdapter != null) {
            mSkillArrayAdapter.clear();
            mSkillArrayAdapter.addAll(mSkillList.skills);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(this.getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The holder is created before inflation because it supplies the layout id.
        mViewHolder = new SkillListViewHolder();

        return inflater.inflate(mViewHolder.getLayoutResourceId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().getActionBar().setTitle("Skills");

        // Must run before the adapter is set, since skillListView is only filled in by populate.
        mViewHolder.populate(view);

        mSkillArrayAdapter = new SkillArrayAdapter(getActivity());
        mViewHolder.skillListView.setAdapter(mSkillArrayAdapter);
        mViewHolder.skillListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                              @Override
                                                              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                                  FragmentManager fragmentManager = getFragmentManager();
                                                                  // Replaces the container's content with a
                                                                  // ScoreEntryListFragment for the tapped skill;
                                                                  // adding it to the back stack lets Back return to
                                                                  // this list.
                                                                  fragmentManager.beginTransaction().replace(R.id.container, ScoreEntryListFragment.newInstance(mSkillArrayAdapter.getItem(position))).addToBackStack("test").commit();
                                                              }
                                                          }
        );

        try {
            getSkillList();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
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
        Analytics.screen("A-Skills Tab - Coach");

    }

    @Override
    public void onPause() {
        Analytics.activityPause(this.getActivity());
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.activityStop(this.getActivity());
    }

    public void getSkillList() throws JSONException {

        // Passes no query parameters, so every skill the server returns is shown.
        ISHttpClient.get("skills", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray skills) {

                SkillList skillList = new SkillList();
                skillList.importDataFromJSON(skills);
                setSkillList(skillList);
                System.out.println("weird that this worked");

                // The reply can arrive before onCreateView has created the holder, so the flipper
                // is touched only when it exists.
                if (mViewHolder != null) {
                    // Looks up the list's index in the flipper instead of assuming its position
                    // among the children.
                    int skillListSelected = mViewHolder.viewFlipper.indexOfChild(mViewHolder.skillListView);
                    mViewHolder.viewFlipper.setDisplayedChild(skillListSelected);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] header, Throwable throwable, JSONObject errorResponse) {
                if (mViewHolder != null) {
                    int skillListSelected = mViewHolder.viewFlipper.indexOfChild(mViewHolder.skillListView);
                    mViewHolder.viewFlipper.setDisplayedChild(skillListSelected);
                }
                // A reply can arrive after the user has left this screen, when there is no activity.
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "update failed", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Holds the Bundle key under which setSkillList saves the list.
     */
    public static final class SkillListFragmentState {
        public static final String KEY_FRAGMENT_SKILL_LIST_DATA = "KEY_FRAGMENT_SKILL_LIST_DATA";
    }

    // view holder to make view lookups efficient
    private static class SkillListViewHolder {
        /**
         * Layout inflated by onCreateView; its ids must match those read in populate.
         */
        private static final int LAYOUT_RESOURCE_ID = R.layout.fragment_skill_list;
        ViewFlipper viewFlipper;
        ProgressBar skillListProgress;
        ListView skillListView;

        public void populate(View view) {
            viewFlipper = (ViewFlipper) view.findViewById(R.id.fragment_skill_list_viewFlipper);
            skillListProgress = (ProgressBar) view.findViewById(R.id.fragment_skill_list_progress);
            skillListView = (ListView) view.findViewById(R.id.fragment_skill_list_listview);

        }

        public int getLayoutResourceId() {
            return LAYOUT_RESOURCE_ID;
        }

    }
}
