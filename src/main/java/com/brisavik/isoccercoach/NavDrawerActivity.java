/*
 * Hosts the main screen: a navigation drawer whose choices swap fragments into one container, and
 * an options menu built from the team list fetched from the server. onCreate sets up analytics,
 * the image loader, the support SDK and the drawer, and the bus registration is active only
 * between onResume and onPause. The team list fetched in onCreateOptionsMenu is cached in mTeams,
 * which onOptionsItemSelected reuses to tell team items from the Help Center and Logout items.
 * Choosing a team calls onTeamSelected, which updates the shared Session, rebuilds the menu and
 * posts a TeamChangedEvent.
 */
package com.brisavik.isoccercoach;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.brisavik.isoccercoach.BusEvents.TeamChangedEvent;
import com.brisavik.isoccercoach.fragments.CoachProfileFragment;
import com.brisavik.isoccercoach.fragments.NavigationDrawerFragment;
import com.brisavik.isoccercoach.fragments.PlayerCompareFragment;
import com.brisavik.isoccercoach.fragments.PlayerLevelsFragment;
import com.brisavik.isoccercoach.fragments.ScoreVerificationFragment;
import com.brisavik.isoccercoach.fragments.SkillListFragment;
import com.brisavik.isoccercoach.fragments.TeamFeedFragment;
import com.brisavik.isoccercoach.fragments.VideoTopicsFragment;
import com.segment.android.Analytics;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class NavDrawerActivity extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Found in onCreate after the layout is inflated. onCreateOptionsMenu reads its open state, so
     * it must be set before the first menu build.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Starts as the activity title, is replaced by onSectionAttached, and is shown only when
     * restoreActionBar runs.
     */
    private CharSequence mTitle;
    /**
     * Kept so the asynchronous teams callback can clear and refill the menu after
     * onCreateOptionsMenu has already returned.
     */
    private Menu mMenu;
    /**
     * Last team list received. It starts empty, so the loop in onOptionsItemSelected runs zero
     * times before the first response, and it keeps its old contents when a fetch fails.
     */
    private JSONArray mTeams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Analytics.onCreate(this);
    	
    	mTeams = new JSONArray();

        // The first getInstance call loads Session from saved preferences, so identifyUser sends
        // the stored account id. That id is -1 when nothing has been saved yet.
        Session.getInstance(getApplicationContext()).identifyUser();

        // Lowered thread priority and LIFO order mean the most recently requested images are
        // loaded first. The singleton loader must be initialized here before any screen asks it
        // for images.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration
                .Builder(getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);

        Config userVoiceConfig = new Config("support.example");
        userVoiceConfig.setForumId(244601);
        userVoiceConfig.setTopicId(51107);
        UserVoice.init(userVoiceConfig, this);

        setContentView(R.layout.activity_nav_drawer);

        // The drawer fragment comes from the layout inflated by setContentView, so this lookup has
        // to come after that call.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	Analytics.activityStart(this);
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	Analytics.activityResume(this);
        // Paired with the unregister in onPause, so this activity receives bus events only while
        // it is resumed.
        BusProvider.getInstance().register(this);
    }
    
    @Override
    protected void onPause(){
    	Analytics.activityPause(this);
    	super.onPause();
        BusProvider.getInstance().unregister(this);
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    	Analytics.activityStop(this);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getFragmentManager();
        // Drawer positions 0 to 6 each replace the container's fragment with a new instance, and
        // any other position does nothing. onSectionAttached instead takes section numbers 1 to 7.
        switch (position){
        case 0:
        	fragmentManager.beginTransaction()
            .replace(R.id.container, CoachProfileFragment.newInstance())
            .commit();
        	break;
        case 1:
        	fragmentManager.beginTransaction()
            .replace(R.id.container, SkillListFragment.newInstance())
            .commit();
        	break;
        case 2:
        	fragmentManager.beginTransaction()
            .replace(R.id.container, TeamFeedFragment.newInstance())
            .commit();
        	break;
        case 3:
        	fragmentManager.beginTransaction()
            .replace(R.id.container, ScoreVerificationFragment.newInstance())
            .commit();
        	break;
        case 4:
        	fragmentManager.beginTransaction()
            .replace(R.id.container, VideoTopicsFragment.newInstance())
            .commit();
        	break;
        case 5:
        	fragmentManager.beginTransaction()
            .replace(R.id.container, PlayerLevelsFragment.newInstance())
            .commit();
        	break;
        case 6:
        	fragmentManager.beginTransaction()
            .replace(R.id.container, PlayerCompareFragment.newInstance())
            .commit();
        	break;
        }
    }

    /**
     * Looks up the title string for section numbers 1 to 7, and any other number leaves mTitle
     * unchanged. It only stores the title; restoreActionBar is what shows it.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                mTitle = getString(R.string.title_section1);
                break;
            case 2:
                mTitle = getString(R.string.title_section2);
                break;
            case 3:
                mTitle = getString(R.string.title_section3);
            	break;
            case 4:
                mTitle = getString(R.string.title_section4);
            	break;
            case 5:
                mTitle = getString(R.string.title_section5);
            	break;
            case 6:
            	mTitle = getString(R.string.title_section6);
            	break;
            case 7:
            	mTitle = getString(R.string.title_section7);
            	break;
        }
    }

    /**
     * Switches the action bar to standard navigation mode with the title visible, then applies the
     * current mTitle.
     */
    public void restoreActionBar() {
    	ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open nothing is added, so the menu stays as the superclass leaves
        // it.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing.
        	mMenu = menu;
        	final Session session = Session.getInstance(getApplicationContext());

            // The request is asynchronous, so the return below runs first and the items appear
            // only when a callback clears and refills mMenu. For example, teams [{id 12}, {id 7}]
            // with currentTeamId 7 give item 12 at order 0 and "✓" plus the name for item 7 at
            // order 1. Help Center then gets order 3 and Logout order 4.
            ISHttpClient.get("teams", null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    try {
                        mTeams = response;
                        mMenu.clear();
                        for (int i = 0; i < mTeams.length(); i++) {
                            if (session.currentTeamId == mTeams.getJSONObject(i).getInt("id")) {
                                mMenu.add(0, mTeams.getJSONObject(i).getInt("id"), i, "\u2713 " + mTeams.getJSONObject(i).getString("display_name"));
                            } else {
                                mMenu.add(0, mTeams.getJSONObject(i).getInt("id"), i, mTeams.getJSONObject(i).getString("display_name"));
                            }
                        }
                        // Team items use orders 0 to length-1, so orders length+1 and length+2 put
                        // these two after every team. Ids -2 and -1 are the values
                        // onOptionsItemSelected checks for once no team id matches.
                        mMenu.add(0, -2, mTeams.length()+1, "Help Center");
                        mMenu.add(0, -1, mTeams.length()+2, "Logout");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
                    // On failure only the two fixed items are shown, and mTeams keeps its previous
                    // list.
                    mMenu.clear();
                    mMenu.add(0, -2, 0, "Help Center");
                    mMenu.add(0, -1, 1, "Logout");
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean response = true;
    	int id = item.getItemId();
        // Checks the item id against the cached team ids first. A match switches team and returns
        // right away, so the -1 and -2 checks below are never reached for it.
        for (int i=0; i<mTeams.length(); i++){
            try {
                if (id == mTeams.getJSONObject(i).getInt("id")) {
                    System.out.println("got team "+mTeams.getJSONObject(i).getString("display_name"));
                    onTeamSelected(mTeams.getJSONObject(i).getInt("id"));
                    return super.onOptionsItemSelected(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Ids -1 and -2 are the fixed Logout and Help Center items added when the menu is built.
        if (id==-1){ //logout
            logoutToOnboarding();
        } else if (id == -2){
            UserVoice.launchUserVoice(this);
        } else{
            response = super.onOptionsItemSelected(item);
        }


        return response;
    }

    /**
     * Clears the HTTP cookie store and all saved preferences, then starts LoginActivity in a new
     * task with the old task cleared. Back navigation therefore cannot return here, and finish
     * closes this instance as well.
     */
    public void logoutToOnboarding() {
        new PersistentCookieStore(getApplicationContext()).clear();

        Session.getInstance(getApplicationContext()).clearUserPrefs();

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void onTeamSelected(int teamId) {
        final Session session = Session.getInstance(getApplicationContext());
        RequestParams rp = new RequestParams();
        // The PUT carries the CSRF token held in Session under the parameter name
        // authenticity_token.
        rp.add("authenticity_token", session.csrfToken);
        ISHttpClient.put("teams/" + teamId + "/make_current", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    System.out.println("actual body: " + response.toString());

                    Session s = Session.getInstance(getApplicationContext());
                    // getInt, getDouble and getString throw JSONException when a key is missing.
                    // That skips the remaining assignments, the save, the menu rebuild and the
                    // event.
                    s.totalPoints = response.getInt("total_points");
                    s.overallLevel = (float) response.getJSONObject("skill_levels").getDouble("official_level");
                    s.currentTeamId = response.getInt("id");
                    s.currentTeamName = response.getString("display_name");

                    // The subscription becomes -1 when current_subscription is absent or has no
                    // id.
                    if (response.optJSONObject("current_subscription")!=null) {
                        s.currentSubscription = response.optJSONObject("current_subscription").optInt("id", -1);
                    } else {
                        s.currentSubscription = -1;
                    }

                    // Saves first, then invalidateOptionsMenu makes onCreateOptionsMenu run again.
                    // That refetches the teams and puts the check mark on the new currentTeamId,
                    // and the event lets bus subscribers reload team data.
                    s.saveSessionToUserPrefs();
                    invalidateOptionsMenu();
                    BusProvider.getInstance().post(new TeamChangedEvent());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
                // A failed switch only logs the status code, and Session is left unchanged.
                System.out.println("error received when trying to change team: " + statusCode);
            }
        });
    }
}
