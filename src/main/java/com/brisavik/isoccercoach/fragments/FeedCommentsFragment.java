/*
 * Shows the comment thread for one feed item and lets the coach post a new comment to it.
 * newInstance stores the item as a parcelable argument, and onCreate and onCreateView read it back
 * into mStoryItem. onViewCreated wires the list adapter and the submit button, then getComments
 * fetches "activities/<id>" and hands its "comments" array to the adapter. submitComment posts
 * form fields to "comments" and, on success, clears the text box and calls getComments again so
 * the list picks up the new entry. The analytics calls in the lifecycle methods follow the
 * fragment's start, resume, pause and stop.
 */
package com.brisavik.isoccercoach.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccercoach.ISHttpClient;
import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.Session;
import com.brisavik.isoccercoach.adapters.CommentsArrayAdapter;
import com.brisavik.isoccercoach.model.FeedItem;
import com.segment.android.Analytics;
import com.segment.android.models.Props;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedCommentsFragment
extends Fragment
    {
    protected ListView mCommentsListView;
    protected CommentsArrayAdapter mCommentsArrayAdapter;
    protected JSONArray mCommentsArray;
    protected Button mSubmitButton;
    protected EditText mMessageEditText;
    protected ProgressBar mProgressBar;
    protected ViewFlipper mViewFlipper;
    /**
     * The item whose comments are shown; getComments and submitComment both read its feedItemId,
     * so it must be set before either runs.
     */
    protected FeedItem mStoryItem;
    protected boolean showComments;
    private static final String ARG_SHOW_COMMENTS = "showComments";
    /**
     * Bundle key shared by newInstance, which writes the item, and onCreate and onCreateView,
     * which read it back.
     */
    private static final String ARG_STORY_ACTIVITY = "storyActivity";
    private JSONObject mStoryActivity;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FeedCommentsFragment.
     */
    public static FeedCommentsFragment newInstance(FeedItem item)
        {
        FeedCommentsFragment fragment = new FeedCommentsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_STORY_ACTIVITY, item);
        fragment.setArguments(args);

        return fragment;
        }


    public FeedCommentsFragment()
        {
        // Required empty public constructor
        }


    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(getActivity().getApplicationContext());

        if (getArguments() != null)
            {
            // The arguments hold a FeedItem parcelable, so the plain get needs the cast;
            // onCreateView reads the same value again with getParcelable.
            mStoryItem = (FeedItem) getArguments().get(ARG_STORY_ACTIVITY);
            }
        }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {

        // No null check here, so the fragment depends on its arguments having been set, as
        // newInstance does.
        mStoryItem = getArguments().getParcelable(ARG_STORY_ACTIVITY);
        return inflater.inflate(R.layout.fragment_feed_comments, container, false);
        }


    @Override
    public void onViewCreated(View view, Bundle savedInstance)
        {
        super.onViewCreated(view, savedInstance);

        getActivity().getActionBar().setTitle("Comments");

        mSubmitButton = (Button) view.findViewById(R.id.feed_comments_submit_button);
        mCommentsListView = (ListView) view.findViewById(R.id.feed_comments_list_view);
        mMessageEditText = (EditText) view.findViewById(R.id.feed_comments_message_text);

        mSubmitButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                submitComment();
                }
            });

        // The adapter is created before getComments is called, so the success callback normally
        // finds it non-null.
        mCommentsArrayAdapter = new CommentsArrayAdapter(getActivity());
        mCommentsListView.setAdapter(mCommentsArrayAdapter);

        try
            {
            getComments();
            }
        catch (JSONException e)
            {
            e.printStackTrace();
            }
        }


    @Override
    public void onStart()
        {
        super.onStart();
        Analytics.activityStart(getActivity());
        }


    @Override
    public void onResume()
        {
        super.onResume();
        Analytics.activityResume(getActivity());
        Analytics.screen("A-Comment View - Coach");
        }


    @Override
    public void onPause()
        {
        // Analytics is told of the pause before the superclass handles it.
        Analytics.activityPause(getActivity());

        super.onPause();

        // Hides the soft keyboard when the screen goes away, so it is not left open after the user
        // leaves while typing a comment.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null)
            {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(),
                InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }
        }


    @Override
    public void onStop()
        {
        super.onStop();
        Analytics.activityStop(getActivity());
        }


    public void getComments()
        throws JSONException
        {

        System.out.println("retrieve comments with id " + mStoryItem.feedItemId);
        // The item id goes into the path, so an id of 42 requests "activities/42" with no query
        // parameters.
        ISHttpClient.get("activities/" + mStoryItem.feedItemId, null, new JsonHttpResponseHandler()
            {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject feedData)
                {
                // The reply can come back before onViewCreated has built the adapter, so the null
                // check skips the update in that case.
                if (mCommentsArrayAdapter != null)
                    {
                    mCommentsArrayAdapter.setFeedItem(mStoryItem);
                    try
                        {
                        // A reply without a "comments" array throws here; the exception is printed
                        // and the adapter keeps whatever it showed before.
                        mCommentsArrayAdapter.setCommentsArray(feedData.getJSONArray("comments"));
                        }
                    catch (JSONException e)
                        {
                        e.printStackTrace();
                        }
                    }
                }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                JSONObject errorResponse)
                {
                // A reply can arrive after the user has left this screen, when there is no activity.
                if (getActivity() != null)
                    {
                    Toast.makeText(getActivity().getApplicationContext(), "update failed",
                        Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }


    public void submitComment()
        {
        // Only a completely empty box is rejected; text made only of spaces passes this test and
        // is posted.
        if (mMessageEditText.getText().toString().equalsIgnoreCase(""))
            {
            Toast.makeText(getActivity().getApplicationContext(),
                "Please type a message to leave a comment", Toast.LENGTH_LONG).show();
            }
        else
            {
            // setup the request parameters
            Session tempSession = Session.getInstance(getActivity().getApplicationContext());

            RequestParams params = new RequestParams();
            params.add("authenticity_token", tempSession.csrfToken);
            // The comment is attached to an Activity identified by the feed item id; for item 42
            // with account 7 the request sends sourceable_id 42, sourceable_type "Activity",
            // creatable_id 7 and creatable_type "User".
            params.add("comment[sourceable_id]", Long.toString(mStoryItem.feedItemId));
            params.add("comment[content]", mMessageEditText.getText().toString());
            params.add("comment[creatable_id]", Integer.toString(tempSession.accountId));
            params.add("comment[sourceable_type]", "Activity");
            params.add("comment[creatable_type]", "User");

            ISHttpClient.post("comments", params, new JsonHttpResponseHandler()
                {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject commentData)
                    {

                    // The reply can arrive after the user has left this screen, so the toast is
                    // shown only while an activity is attached.
                    if (getActivity() != null)
                        {
                        Toast.makeText(getActivity().getApplicationContext(), "message sent",
                            Toast.LENGTH_LONG).show();
                        }

                    // State: A-postComment Category: activities Label: Coach
                    Analytics.track("A-postComment",
                        new Props("category", "activities", "label", "Coach"));

                    // The box is cleared only after the server accepts the comment, so the text
                    // stays in place for another try when the post fails.
                    mMessageEditText.setText("");
                    // now retrieve the comment list
                    try
                        {

                        // Fetches the thread again so the list includes the comment that was just
                        // posted.
                        getComments();
                        }
                    catch (JSONException e)
                        {
                        e.printStackTrace();
                        }


                    }


                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error,
                    JSONObject responseObject) {
                    // A failed post leaves the typed text in the box.
                    error.printStackTrace();
                    if (getActivity() != null)
                        {
                        Toast.makeText(getActivity().getApplicationContext(),
                            "Failed to submit Message, please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }


    }
