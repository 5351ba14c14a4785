/*
 * Holds the signed-in account and current-team state as one process-wide instance backed by
 * private SharedPreferences. The first getInstance call loads saved values, using defaults such as
 * -1 for ids, and later calls return that same object whatever context they pass. Fields are
 * filled from server JSON by loadAccountFromDict or the two update methods. They reach storage
 * only when saveSessionToUserPrefs runs. updateCurrentTeamSession chains into updateTeamSession,
 * which saves the session and posts a TeamUpdatedEvent.
 */
package com.brisavik.isoccercoach;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.brisavik.isoccercoach.BusEvents.TeamUpdatedEvent;
import com.segment.android.Analytics;
import com.segment.android.models.Traits;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {
	/**
	 * The preferences file name used by loading, saving and clearing.
	 */
	public static final String PREFS_NAME = "iSoccerCoachPrefs";
	
	public int accountId;
    public String accountType;
	public String firstName;
    public String lastName;
    public String emailAddress;
    
    public int[] teamIds;
    
    public int totalPoints;
    public float overallLevel;
    public int currentTeamId;
    public String currentTeamName;
    
    public String csrfToken;
    
    public String largePicture;
    public String largeThumb;
    public String feedThumb;

    public String createdAt;

    /**
     * -1 means no subscription. Otherwise it holds the id of the current_subscription object from
     * the server.
     */
    public int currentSubscription;
	
	public static Session instance = null;
	private final Context context;
	private final SharedPreferences sharedPrefs;
	/**
	 * The context is used only on the first call, when the instance is created; later calls ignore
	 * it.
	 */
	public static Session getInstance(Context context){
		if(instance == null){
			instance = new Session(context);
		} 
		return instance;
	}
	
	/**
	 * Missing keys fall back to defaults: -1 for account, team and subscription ids, "Coach" for
	 * accountType, 0 for level and points, and empty strings for text.
	 */
	protected Session(Context theContext){
		this.context = theContext;
		
		sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		this.accountId = sharedPrefs.getInt("accountId", -1);
		this.accountType = sharedPrefs.getString("accountType", "Coach");
		this.firstName = sharedPrefs.getString("firstName", "");
		this.lastName = sharedPrefs.getString("lastName", "");
		this.emailAddress = sharedPrefs.getString("emailAddress", "");
		this.csrfToken = sharedPrefs.getString("csrfToken", "");
		
		this.overallLevel = sharedPrefs.getFloat("overallLevel", 0.0f);
		this.totalPoints = sharedPrefs.getInt("totalPoints", 0);
		this.currentTeamName = sharedPrefs.getString("currentTeamName", "");
		this.currentTeamId = sharedPrefs.getInt("currentTeamId", -1);

        this.largeThumb = sharedPrefs.getString("largeThumb", "");

        this.createdAt = sharedPrefs.getString("createdAt", "");

        this.currentSubscription = sharedPrefs.getInt("currentSubscription", -1);
		
		
	}
	
	/**
	 * Fields that loadAccountFromDict does not set keep Java defaults rather than the preference
	 * defaults. For example, currentTeamId is 0 here, not -1.
	 */
	protected Session(Context theContext, JSONObject jsonObject){
		this.context = theContext;
		sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		loadAccountFromDict(jsonObject);
	}
	
	/**
	 * Fields are read in order, and a missing key throws, leaving later fields unchanged while
	 * earlier ones are already overwritten. For example, without "email" the names and id update
	 * but accountType, createdAt and the thumbnail do not. Nothing is saved here.
	 */
	public void loadAccountFromDict(JSONObject accountRep) {
		try {
			this.accountId = accountRep.getInt("id");
			this.firstName = accountRep.getString("first_name");
			this.lastName = accountRep.getString("last_name");
			this.emailAddress = accountRep.getString("email");
			this.accountType = accountRep.getString("type");

            this.createdAt = accountRep.getString("created_at");
			// The thumbnail URL sits three objects deep, at picture.picture.mobthumb.url.
			this.largeThumb = accountRep.getJSONObject("picture").getJSONObject("picture").getJSONObject("mobthumb").getString("url");

            if (accountRep.optJSONObject("current_subscription")!=null) {
                this.currentSubscription = accountRep.optJSONObject("current_subscription").optInt("id", -1);
            } else {
                this.currentSubscription = -1;
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

    public void updateCurrentTeamSession(){

        // Reads the current team and subscription from sessions/1, then fetches that team's
        // details. The subscription set here is persisted only when the follow-up team request
        // succeeds and saves. A missing "team" key only logs, and no team request is made.
        ISHttpClient.get("sessions/1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    currentTeamId = response.getInt("team");
                    currentSubscription = response.optInt("subscription", -1);
                    updateTeamSession(currentTeamId);
                } catch (JSONException e) {
                    System.out.println("update current team session failed to pull data from json");
                }
            }
        });
    }
	
	/**
	 * Only success is handled. On success the team's level, points, id and name replace the
	 * current ones, the whole session is saved, and subscribers get a TeamUpdatedEvent.
	 */
	public void updateTeamSession(int team_id){

        ISHttpClient.get("teams/" + team_id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    overallLevel = (float) response.getJSONObject("skill_levels").getDouble("official_level");
                    totalPoints = response.getInt("total_points");
                    currentTeamId = response.getInt("id");
                    currentTeamName = response.getString("display_name");

                    saveSessionToUserPrefs();
                    BusProvider.getInstance().post(new TeamUpdatedEvent());
                } catch (JSONException e) {
                    System.out.println("update team session failed to pull data from json");
                }
            }
        });
	}
	
	/**
	 * Writes every persisted field through one editor, and commit writes synchronously. Fields not
	 * listed here, such as teamIds, largePicture and feedThumb, are not persisted.
	 */
	public void saveSessionToUserPrefs(){
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("firstName", this.firstName);
		editor.putString("lastName", this.lastName);
		editor.putInt("accountId", this.accountId);
		editor.putString("emailAddress", this.emailAddress);
		editor.putString("accountType", this.accountType);
		editor.putString("csrfToken", this.csrfToken);
		editor.putFloat("overallLevel", this.overallLevel);
		editor.putInt("totalPoints", this.totalPoints);
		editor.putString("currentTeamName", this.currentTeamName);
		editor.putInt("currentTeamId", this.currentTeamId);
        editor.putString("largeThumb", this.largeThumb);
        editor.putString("createdAt",this.createdAt);
        editor.putInt("currentSubscription", this.currentSubscription);
        editor.commit();
	}
	
	/**
	 * The header name is matched case-insensitively, and when several match, the last one wins.
	 * The token is only held in memory until saveSessionToUserPrefs runs.
	 */
	public void setTokenFromHeaders(Header[] headers){
		for (Header header : headers){
            if (header.getName().equalsIgnoreCase("x-csrf-token")) {
            	this.csrfToken = header .getValue();
            }
		}
	}
	
	/**
	 * Removes the stored copy only. This instance's fields keep their values until something
	 * overwrites them.
	 */
	public void clearUserPrefs(){
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.clear().commit();
	}

    /**
     * Identifies the user by accountId as a string, which is "-1" when nothing is stored. The
     * traits sent are the fixed type "Coach", createdAt and mobile set to true.
     */
    public void identifyUser(){

        try {
            Analytics.identify(Integer.toString(accountId), (Traits) new Traits()
                    .put("type", "Coach")
                    .put("created_at", createdAt)
                    .put("mobile", true));
        } catch (JSONException e) {
            System.out.println("failed to identify user due to json exception");
        }
    }
}
