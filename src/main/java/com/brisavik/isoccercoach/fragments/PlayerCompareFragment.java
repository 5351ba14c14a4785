/*
 * Compares skill standards for a chosen age level and gender against the levels of one selected
 * player or of the team average. onViewCreated builds fixed age and skill lists and a table of
 * birth years that lines up index for index with the age list, then wires the gender button and
 * two spinners. A change of age or gender calls getStandards, a change of player calls
 * getPlayerLevels, and both feed CompareArrayAdapter while showProgressIndicator switches the
 * ViewFlipper between the progress bar and the list. getPlayerList loads the roster into the
 * player spinner, and "Team Avg" always stays at position 0, so a player's roster index is the
 * spinner position minus one. The fragment listens on the event bus only while resumed, and a team
 * change resets the player picker and reloads both the roster and the levels.
 */
package com.brisavik.isoccercoach.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.brisavik.isoccercoach.BusEvents.TeamChangedEvent;
import com.brisavik.isoccercoach.BusProvider;
import com.brisavik.isoccercoach.ISHttpClient;
import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.adapters.CompareArrayAdapter;
import com.brisavik.isoccercoach.model.Player;
import com.brisavik.isoccercoach.model.PlayerList;
import com.segment.android.Analytics;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.validator.routines.UrlValidator;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerCompareFragment
extends Fragment
    {
    protected ArrayAdapter<String> mAgeArrayAdapter;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected Button mGenderButton;
    /**
     * True for boys and false for girls; getStandards sends it to the server as the string "true"
     * or "false".
     */
    protected boolean mGenderMale;
    protected List<String> mAgeList;
    /**
     * Parallel to mAgeList: both have 14 entries, and entry i holds the birth year sent as "dob"
     * for age label i.
     */
    protected int mYearArray[];
    protected List<String> mSkillNameList;
    protected ProgressBar mProgressBar;
    protected Spinner mPlayerPicker;
    protected ArrayAdapter<String> mPlayerArrayAdapter;
    protected Spinner mAgePicker;
    protected ListView mCompareListView;
    protected CompareArrayAdapter mCompareArrayAdapter;
    /**
     * Index 0 is always "Team Avg"; entries from index 1 on are player labels in the same order as
     * mPlayerList.players.
     */
    protected ArrayList<String> mPlayerNameList;
    protected ImageView mPlayerImage;
    protected PlayerList mPlayerList;
    protected View mNoPlayerView;
    protected ViewFlipper mViewFlipper;
    protected RelativeLayout mCompareListParent;

    /**
     * Player photos show the ic_pp drawable while loading, are cached in memory, follow EXIF
     * orientation and are drawn with corners rounded at radius 10.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.ic_pp)
        .cacheInMemory(true)
        .considerExifParams(true)
        .displayer(new RoundedBitmapDisplayer(10))
        .build();


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PlayerCompareFragment.
     */
    public static PlayerCompareFragment newInstance()
        {
        PlayerCompareFragment fragment = new PlayerCompareFragment();
        fragment.imageLoader = ImageLoader.getInstance();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
        }


    public PlayerCompareFragment()
        {
        // Required empty public constructor
        }


    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(getActivity().getApplicationContext());

        imageLoader = ImageLoader.getInstance();

        if (getArguments() != null)
            {
            }
        }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        return inflater.inflate(R.layout.fragment_player_compare, container, false);
        }


    @Override
    public void onViewCreated(View view, Bundle savedInstance)
        {
        super.onViewCreated(view, savedInstance);

        // Each new view starts on boys; the gender button toggles this flag from here.
        mGenderMale = true;
        mAgeList =
            Arrays.asList("7 yr old", "8 yr old", "9 yr old", "10 yr old", "11 yr old", "12 yr old",
                "13 yr old", "14 yr old", "15 yr old", "16 yr old", "17 yr old", "18 yr old",
                "College", "Pro");

        mSkillNameList =
            Arrays.asList("Foot Speed", "Quick Touch", "Pro Juggling - Strong Foot",
                "Pro Juggling - Weak Foot", "Pro Juggling - Heading",
                "Master Dribbling - Strong Foot", "Master Dribbling - Weak Foot", "Sharp Turns",
                "Attack Dribbling", "Control Passing - Strong Foot",
                "Control Passing - Weak Foot", "Perfect Passing - Strong Foot",
                "Perfect Passing - Weak Foot", "Total Control", "Pure Strike", "Power Sprint");

        // set the birth year array for the age levels - so need to count each year back from the current date
        int year = Calendar.getInstance().get(Calendar.YEAR);

        // With current year Y, "7 yr old" maps to Y-8 and "18 yr old" to Y-19; the College and Pro
        // entries use the fixed years 1994 and 1990 instead.
        mYearArray =
            new int[] {year - 8, year - 9, year - 10, year - 11, year - 12, year - 13, year - 14,
                                         year - 15, year - 16, year - 17, year - 18, year - 19, 1994, 1990};

        getActivity().getActionBar().setTitle("Standards Compare");

        mPlayerImage = (ImageView) view.findViewById(R.id.player_compare_player_image);
        mPlayerPicker = (Spinner) view.findViewById(R.id.player_compare_player_picker);
        mAgePicker = (Spinner) view.findViewById(R.id.player_compare_age_picker);
        mCompareListView = (ListView) view.findViewById(R.id.player_compare_list_view);
        mCompareListParent = (RelativeLayout) view.findViewById(R.id.player_compare_list_parent);
        mProgressBar = (ProgressBar) view.findViewById(R.id.player_compare_progress);
        mViewFlipper = (ViewFlipper) view.findViewById(R.id.player_compare_view_flipper);
        mGenderButton = (Button) view.findViewById(R.id.player_compare_gender_button);

        // Starts on the list page of the flipper rather than the progress bar.
        showProgressIndicator(false);

        mGenderButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                // The background is set to the gender being switched to, so after the flip below
                // it shows the new selection, which getStandards then loads.
                if (mGenderMale)
                    {
                    mGenderButton.setBackgroundResource(R.drawable.ic_girls);
                    }
                else
                    {
                    mGenderButton.setBackgroundResource(R.drawable.ic_boys);
                    }
                mGenderMale = !mGenderMale;
                try
                    {
                    getStandards();
                    }
                catch (JSONException e)
                    {
                    e.printStackTrace();
                    }
                }
            });

        mCompareArrayAdapter = new CompareArrayAdapter(getActivity());
        mCompareListView.setAdapter(mCompareArrayAdapter);
        mCompareArrayAdapter.setSkillsArray(mSkillNameList);
        mNoPlayerView = view.findViewById(R.id.player_compare_no_players);
        mNoPlayerView.setVisibility(View.INVISIBLE);

        // setup the age picker
        mAgeArrayAdapter =
            new ArrayAdapter<String>(getActivity(), R.layout.compare_spinner, mAgeList);
        mAgeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAgePicker.setAdapter(mAgeArrayAdapter);

        // Android normally reports a spinner's initial selection once it is laid out, so this
        // listener can request standards in addition to the explicit call at the end of this
        // method.
        mAgePicker.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
            {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                // get the specific age level data
                try
                    {
                    getStandards();
                    }
                catch (JSONException e)
                    {
                    e.printStackTrace();
                    }
                }


            @Override
            public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });


        // setup the player picker
        mPlayerNameList = new ArrayList<String>();
        // A placeholder entry so the player spinner has a selection before the roster arrives;
        // setPlayerList rebuilds the list with the same first entry.
        mPlayerNameList.add("Team Avg");


        // Hidden because the initial selection is the team average, which has no photo.
        mPlayerImage.setVisibility(View.GONE);
        mPlayerArrayAdapter =
            new ArrayAdapter<String>(getActivity(), R.layout.compare_spinner, mPlayerNameList);
        mPlayerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPlayerPicker.setAdapter(mPlayerArrayAdapter);

        // Selecting "Team Avg", including the initial selection reported by Android, is what loads
        // the team average levels; this method does not call getPlayerLevels directly.
        mPlayerPicker.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
            {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                // get the selected player's level data
                try
                    {
                    getPlayerLevels();
                    }
                catch (JSONException e)
                    {
                    e.printStackTrace();
                    }
                }


            @Override
            public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });


        try
            {
            // The roster and the standards are requested together, and their replies can come back
            // in either order.
            getPlayerList();
            getStandards();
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
        Analytics.screen("A-Compare View - Coach");
        // Registered only while resumed, and unregistered in onPause, so onTeamChangedEvent runs
        // only while this screen is in the foreground.
        BusProvider.getInstance().register(this);

        }


    @Override
    public void onPause()
        {
        Analytics.activityPause(getActivity());
        super.onPause();
        BusProvider.getInstance().unregister(this);
        }


    @Override
    public void onStop()
        {
        super.onStop();
        Analytics.activityStop(getActivity());
        }


    public void getStandards()
        throws JSONException
        {
        // Both the success and the failure callbacks switch back to the list, so the progress bar
        // does not stay up after a reply.
        showProgressIndicator(true);

        RequestParams params = new RequestParams();
        params.add("gender", Boolean.toString(mGenderMale));
        // The age spinner position selects the birth year; at position 0 in year Y the request
        // sends dob Y-8.
        params.add("dob", Integer.toString(mYearArray[mAgePicker.getSelectedItemPosition()]));


        ISHttpClient.get("standards", params, new JsonHttpResponseHandler()
            {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray standards)
                {
                if (mCompareArrayAdapter != null)
                    {
                    mCompareArrayAdapter.setCompareArray(standards);
                    }
                showProgressIndicator(false);
                }


            @Override
            public void onFailure(int statusCode, Header[] header, Throwable throwable,
                JSONObject errorResponse)
                {
                showProgressIndicator(false);
                // String.valueOf keeps the log line working when the server sent no JSON error
                // body, printing "null".
                Log.d("compare", "standards failed: " + String.valueOf(errorResponse));
                // A reply can arrive after the user has left this screen, when there is no activity.
                if (getActivity() != null)
                    {
                    Toast.makeText(getActivity().getApplicationContext(), "failed to get standards",
                        Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }


    public void getPlayerLevels()
        throws JSONException
        {
        showProgressIndicator(true);
        RequestParams params = new RequestParams();
        // Every levels request asks for high scores, whether for the team or for one player.
        params.add("high_scores", "true");

        // Final, so the response callback keeps the mode that was active when the request was
        // sent, even if the selection changes before the reply arrives.
        final boolean teamAverage;

        // Player labels always end in a period, so only the first entry matches "Team Avg".
        if (!((String) mPlayerPicker.getSelectedItem()).equalsIgnoreCase("Team Avg"))
            {
            teamAverage = false;
            // The spinner position is shifted by one because of the "Team Avg" entry, so spinner
            // position 3 maps to mPlayerList.players index 2.
            int position = mPlayerPicker.getSelectedItemPosition();
            params.add("player_id",
                Integer.toString(mPlayerList.players.get(position - 1).playerId));
            mPlayerImage.setVisibility(View.VISIBLE);

            // The photo is loaded only when the player's image field holds a valid URL.
            UrlValidator urlValidator = new UrlValidator();
            if (urlValidator.isValid(mPlayerList.players.get(position - 1).playerImage))
                {
                imageLoader.displayImage(
                    mPlayerList.players.get(position - 1).playerImage, mPlayerImage, options);
                }
            else
                {
                // Cancels any pending load into this view, so a photo of a previously selected
                // player cannot arrive late and replace the placeholder.
                imageLoader.cancelDisplayTask(mPlayerImage);
                mPlayerImage.setImageResource(R.drawable.ic_pp);
                }
            }
        else
            {
            // hide the image view
            teamAverage = true;
            mPlayerImage.setVisibility(View.GONE);
            }

        ISHttpClient.get("levels", params, new JsonHttpResponseHandler()
            {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject levelsData)
                {
                // The list page is shown again before the reply is parsed, so a missing "levels"
                // array still clears the progress bar.
                showProgressIndicator(false);
                if (mCompareArrayAdapter != null)
                    {
                    try
                        {
                        mCompareArrayAdapter.setLevelsArray(levelsData.getJSONArray("levels"),
                            teamAverage);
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
                showProgressIndicator(false);
                if (getActivity() != null)
                    {
                    Toast.makeText(getActivity().getApplicationContext(), "Player levels update failed",
                        Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }


    public void getPlayerList()
        throws JSONException
        {
        ISHttpClient.get("players", null, new JsonHttpResponseHandler()
            {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray players)
                {
                // An empty roster shows the no-players view and installs an empty list, so the
                // spinner falls back to only "Team Avg".
                if (players.length() > 0)
                    {
                    mNoPlayerView.setVisibility(View.INVISIBLE);
                    PlayerList playerList = new PlayerList();
                    playerList.importDataFromJSON(players);
                    setPlayerList(playerList);
                    }
                else
                    {
                    mNoPlayerView.setVisibility(View.VISIBLE);
                    PlayerList playerList = new PlayerList();
                    setPlayerList(playerList);
                    }
                }


            @Override
            public void onFailure(int statusCode, Header[] header, Throwable throwable,
                JSONObject errorResponse)
                {
                // failures are ignored
                }
            });
        }


    /**
     * Each label is the first name plus the first letter of the last name, if any, and a period.
     * "Team Avg" is added first to keep the position offset used by getPlayerLevels.
     */
    protected void setPlayerList(PlayerList playerList)
        {
        mPlayerList = playerList;

        //Update players names
        mPlayerNameList = new ArrayList<String>();
        mPlayerNameList.add("Team Avg");
        for (Player tempPlayer : mPlayerList.players)
            {
            // The last name is cut to at most one character, so "Sam Reed" becomes "Sam R." and an
            // empty last name gives "Sam .".
            mPlayerNameList.add(tempPlayer.firstName + " "
                + tempPlayer.lastName.substring(0, Math.min(1, tempPlayer.lastName.length())) + ".");
            }

        // update the array adapter
        if (mPlayerArrayAdapter != null)
            {
            mPlayerArrayAdapter.clear();
            mPlayerArrayAdapter.addAll(mPlayerNameList);
            mPlayerArrayAdapter.notifyDataSetChanged();
            }
        }


    public void showProgressIndicator(boolean show)
        {
        if (show)
            {
            // Flips to the page that holds the progress bar, found by its index among the
            // flipper's children.
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mProgressBar));
            }
        else
            {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mCompareListParent));
            }
        }


    @Subscribe
    public void onTeamChangedEvent(TeamChangedEvent event)
        {
        try
            {
            // Resetting to position 0 makes the getPlayerLevels call below request the team
            // average, which uses no roster index, so it does not depend on the roster that
            // getPlayerList is still loading.
            mPlayerPicker.setSelection(0);
            getPlayerList();
            getPlayerLevels();
            }
        catch (JSONException e)
            {
            e.printStackTrace();
            }
        }


    }
