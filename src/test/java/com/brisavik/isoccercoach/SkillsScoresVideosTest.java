/*
 * Drives the skills, score entry, verification and videos screens of the signed-in app against the
 * API that AppRunner starts, reaching them by drawer row (1 skills, 3 verification, 4 videos).
 * openSkill goes from the skills list into a skill's score entry list, which is pushed on the back
 * stack. Steps within a test build on the server state that earlier steps changed: submitted
 * scores join the verification list, and approving or rejecting scores changes the high scores
 * that score entry shows. One test stops the API to check screens left before their replies, and
 * the last checks LevelArrayAdapter directly, with no server.
 */
package com.brisavik.isoccercoach;

import static com.brisavik.isoccercoach.ProfileLevelsCompareTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.VideoView;

import com.brisavik.isoccercoach.activities.VideoPlayerActivity;
import com.brisavik.isoccercoach.adapters.LevelArrayAdapter;
import com.brisavik.isoccercoach.fragments.ScoreEntryListFragment;
import com.brisavik.isoccercoach.model.Level;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Skills, score entry, skill and timer videos, verification, videos.
 */
public class SkillsScoresVideosTest extends AppRunner {

    @Test
    public void submittedScoresAreSavedAndWaitForVerification() {
        NavDrawerActivity drawer = signIn();
        // Opening a skill titles the action bar with the skill name and adds exactly one back
        // stack entry.
        ListView entry = openSkill(drawer, 0);
        assertEquals("Foot Speed", drawer.getActionBar().getTitle());
        assertEquals(1, drawer.getFragmentManager().getBackStackEntryCount());
        assertEquals("High Score: 30", text(row(entry, 0), R.id.player_high_score_label));

        // With every score field empty, submitting shows "No scores entered".
        drawer.findViewById(R.id.submit_scores_button).performClick();
        assertEquals("No scores entered", ShadowToast.getTextOfLatestToast());

        ((EditText) row(entry, 0).findViewById(R.id.player_score_entry_edit_text)).setText("33");
        ((EditText) row(entry, 3).findViewById(R.id.player_score_entry_edit_text)).setText("12");
        // Scores typed into rows 0 and 3 of Foot Speed.
        drawer.findViewById(R.id.submit_scores_button).performClick();
        waitFor("saved", () -> "Scores Saved".equals(ShadowToast.getTextOfLatestToast()));

        Fragment verify = pickSection(drawer, 3);
        // Four rows: the two scores submitted here plus the two already pending, as the approve
        // test below starts with.
        ListView saved = loadedList(verify, R.id.verification_list_view, 4);
        assertEquals("Approve all 4 scores", text(verify.getView(), R.id.verification_view_approve_all_text));
        // The two posts may arrive in either order.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            rows.add(text(row(saved, i), R.id.verification_cell_player_name) + ", "
                    + text(row(saved, i), R.id.verification_cell_score_description));
        }
        assertTrue(rows.contains("Ana Silva, Foot Speed: 33"));
        assertTrue(rows.contains("Dev Patel, Foot Speed: 12"));
    }

    @Test
    public void aPaidOnlySkillNeedsASubscription() {
        NavDrawerActivity drawer = signIn();
        // Registered before the paid-only skill is opened, so the team event its session refresh
        // posts is caught; once it arrives the gate shows and no players load.
        List<Object> events = recordEvents();
        ListView entry = openSkill(drawer, 15);
        waitFor("session refresh", () -> !events.isEmpty());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.score_entry_no_subscription).getVisibility());
        assertEquals(0, entry.getAdapter().getCount());

        // After the subscription is given, the skill is popped and opened again, so the new
        // screen's refresh sees it: four players load and the gate is INVISIBLE.
        api.giveSubscription(1);
        drawer.getFragmentManager().popBackStack();
        ListView paid = openSkill(drawer, 15);
        View paidGate = drawer.findViewById(R.id.score_entry_no_subscription);
        waitFor("players after the refresh", () -> paid.getAdapter().getCount() == 4);
        assertEquals(View.INVISIBLE, paidGate.getVisibility());
    }

    @Test
    public void theVideoButtonsPlayTheSkillVideoOrTheTimer() {
        NavDrawerActivity drawer = signIn();
        openSkill(drawer, 0);
        drawer.findViewById(R.id.skill_video_button).performClick();
        // The skill video button starts VideoPlayerActivity, which is launched here with that
        // intent to read its title and URI.
        VideoPlayerActivity player = launch(VideoPlayerActivity.class, shadowOf(drawer).getNextStartedActivity());
        assertEquals("Foot Speed", player.getTitle());
        assertEquals(api.base + "media/skill_1.mp4", videoUri(player));

        drawer.findViewById(R.id.timer_video_button).performClick();
        VideoPlayerActivity timer = launch(VideoPlayerActivity.class, shadowOf(drawer).getNextStartedActivity());
        // The timer button plays a raw resource bundled in the app, not a URL on the API.
        assertEquals("android.resource://com.brisavik.isoccercoach/" + R.raw.timer, videoUri(timer));
    }

    @Test
    public void approvingAndRejectingOneScoreUpdatesTheListAndTheHighScore() {
        NavDrawerActivity drawer = signIn();
        Fragment verify = pickSection(drawer, 3);
        ListView list = loadedList(verify, R.id.verification_list_view, 2);
        assertEquals("Approve all 2 scores", text(verify.getView(), R.id.verification_view_approve_all_text));
        // The first pending score is a Foot Speed 28.
        assertEquals("Foot Speed: 28", text(row(list, 0), R.id.verification_cell_score_description));

        row(list, 0).findViewById(R.id.verification_cell_approve_button).performClick();
        // One score left reads "Approve 1 score", in the singular.
        waitFor("one left", () -> text(verify.getView(), R.id.verification_view_approve_all_text).equals("Approve 1 score"));
        row(list, 0).findViewById(R.id.verification_cell_reject_button).performClick();
        waitFor("none left", () -> text(verify.getView(), R.id.verification_view_approve_all_text).equals("No scores to approve"));
        // With no scores left, the approve-all button is GONE.
        assertEquals(View.GONE, verify.getView().findViewById(R.id.verification_view_approve_all_button).getVisibility());

        // The approved 28 is now the Foot Speed high score of the player in row 2.
        assertEquals("High Score: 28", text(row(openSkill(drawer, 0), 2), R.id.player_high_score_label));
        // The rejected score was Ben's 19 in Quick Touch, his only one there.
        assertEquals("High Score: 0", text(row(openSkill(drawer, 1), 1), R.id.player_high_score_label));
    }

    @Test
    public void approveAllVerifiesEveryScore() {
        NavDrawerActivity drawer = signIn();
        Fragment verify = pickSection(drawer, 3);
        loadedList(verify, R.id.verification_list_view, 2);
        // Approve-all verifies both pending scores, so Ben's 19 becomes his Quick Touch high
        // score.
        verify.getView().findViewById(R.id.verification_view_approve_all_button).performClick();
        waitFor("all approved", () -> text(verify.getView(), R.id.verification_view_approve_all_text).equals("No scores to approve"));
        assertEquals("Scores Approved", ShadowToast.getTextOfLatestToast());
        assertEquals("High Score: 19", text(row(openSkill(drawer, 1), 1), R.id.player_high_score_label));
    }

    @Test
    public void aTapOnAVideoPlaysIt() {
        NavDrawerActivity drawer = signIn();
        // Three video topics must load; the first is tagged Beginner.
        ListView videos = loadedList(pickSection(drawer, 4), R.id.video_topics_list_view, 3);
        assertEquals("Beginner", text(row(videos, 0), R.id.video_difficulty_text));
        videos.performItemClick(null, 0, 0);
        Intent intent = shadowOf(drawer).getNextStartedActivity();
        // The default passed is true, so the extra must be present and false for this to pass.
        assertFalse(intent.getBooleanExtra("VIDEO_IS_TIMER", true));
        VideoPlayerActivity player = launch(VideoPlayerActivity.class, intent);
        assertEquals("Foot Speed Basics", player.getTitle());
        assertEquals(api.base + "media/foot_speed.mp4", videoUri(player));
    }

    @Test
    public void screensLeftBeforeTheirRepliesGoOnWithoutThem() {
        NavDrawerActivity drawer = signIn();
        Fragment verify = pickSection(drawer, 3);
        loadedList(verify, R.id.verification_list_view, 2);
        // The verification view is kept so its text can be read after the fragment has been
        // replaced.
        View approveAll = verify.getView();
        approveAll.findViewById(R.id.verification_view_approve_all_button).performClick();
        // The approve-all reply arrives after verification is left, and its view still shows the
        // result.
        leaveFor(drawer, 1);
        waitFor("approved after leaving", () -> text(approveAll, R.id.verification_view_approve_all_text).equals("No scores to approve"));

        ListView entry = openSkill(drawer, 0);
        // The API stops after the score list has loaded, so only the submit that follows fails.
        api.stop();
        ((EditText) row(entry, 0).findViewById(R.id.player_score_entry_edit_text)).setText("33");
        drawer.findViewById(R.id.submit_scores_button).performClick();
        // Pops the score entry and then leaves skills before the failures are handled; the latest
        // toast must read "update failed".
        drawer.getFragmentManager().popBackStackImmediate();
        leaveFor(drawer, 4);
        waitForFailedRequests(4);
        assertEquals("update failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScoreEntryAdapterKeepsOneSlotPerRow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Rows load player photos through ImageLoader, which must be initialised before getView
        // binds them.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        ListView parent = new ListView(context);
        Level ana = new Level(new JSONObject().put("player_name", "Ana Silva"));
        Level ben = new Level(new JSONObject().put("player_name", "Ben Okafor"));
        LevelArrayAdapter fixed = new LevelArrayAdapter(context, new Level[] {ana});
        // A row bound for the first time shows an empty score field.
        assertEquals("", text(fixed.getView(0, null, parent), R.id.player_score_entry_edit_text));

        LevelArrayAdapter grown = new LevelArrayAdapter(context);
        grown.addAll(Collections.singletonList(ana));
        grown.addAll(Collections.singletonList(ben));
        ((EditText) grown.getView(1, null, parent).findViewById(R.id.player_score_entry_edit_text)).setText("12");
        // Typing 12 into row 1 writes the number into slot 1 of nextScores; slot 0 stays null
        // because nothing was typed there.
        assertEquals(Arrays.asList(null, 12), grown.nextScores);
    }

    /** From the skills section, taps a skill and returns the score entry list, loaded unless paid-only. */
    private static ListView openSkill(NavDrawerActivity drawer, int position) {
        Fragment skills = pickSection(drawer, 1);
        // All sixteen skills must load before a tap; position 15 is the last row.
        ListView list = loadedList(skills, R.id.fragment_skill_list_listview, 16);
        list.performItemClick(null, position, position);
        Fragment entry = content(drawer);
        assertTrue(entry instanceof ScoreEntryListFragment);
        ListView players = (ListView) entry.getView().findViewById(R.id.score_entry_player_list);
        // Position 15 is paid-only and may show the subscription gate with an empty list, so only
        // other positions wait for four players.
        if (position < 15) {
            waitFor("players", () -> players.getAdapter().getCount() == 4);
        }
        return players;
    }

    /**
     * Reads the URI the activity set on its VideoView, through the Robolectric shadow.
     */
    private static String videoUri(VideoPlayerActivity player) {
        return shadowOf((VideoView) player.findViewById(R.id.video_player_view)).getVideoURIString();
    }
}
