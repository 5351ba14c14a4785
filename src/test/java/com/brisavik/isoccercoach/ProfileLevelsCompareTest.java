/*
 * Drives the signed-in app through the team profile, player levels and compare screens against the
 * API that AppRunner starts, and checks what their views show. Each test signs in afresh with
 * signIn, then opens sections by drawer row (0 profile, 5 player levels, 6 compare), and polls the
 * main looper with waitFor until replies have bound the rows it reads. The expected names, numbers
 * and counts are those the API serves for its account, plus whatever a test adds through api
 * before signing in. Two tests stop the API partway through to check that screens already left
 * carry on when their requests fail.
 */
package com.brisavik.isoccercoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brisavik.isoccercoach.model.Level;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Team profile and leaderboard, player levels, compare with standards.
 */
public class ProfileLevelsCompareTest extends AppRunner {

    @Test
    public void theProfileShowsTheTeamAndItsLeaderboardByRange() {
        // Sign-in leaves the profile as the drawer's content, so no pick is needed before reading
        // it.
        NavDrawerActivity drawer = signIn();
        Fragment profile = content(drawer);
        View view = profile.getView();
        assertEquals("U12 Strikers", text(view, R.id.profile_team_name));
        assertEquals("125", text(view, R.id.profile_team_points));
        TextView level = (TextView) view.findViewById(R.id.profile_level_label);
        // Level 4.8 shows white text and the level-4 badge, because badges follow the floor of the
        // level, as RulesTest pins down.
        assertEquals("4.8", level.getText().toString());
        assertEquals(Color.WHITE, level.getCurrentTextColor());
        assertEquals(R.drawable.ic_bg_bagde_level4,
                shadowOf(((ImageView) view.findViewById(R.id.profile_level_image)).getDrawable()).getCreatedFromResId());

        // row binds through the adapter, so rows can be read once four exist, whether or not the
        // list has laid them out.
        ListView board = loadedList(profile, R.id.leaderboard_listview, 4);
        assertEquals("1", text(row(board, 0), R.id.leaderboard_placement_label));
        assertEquals("Ana Silva", text(row(board, 0), R.id.leaderboard_player_name));
        assertEquals("50", text(row(board, 0), R.id.leaderboard_points_label));
        assertEquals("4", text(row(board, 3), R.id.leaderboard_placement_label));

        // The month range reloads the same list object, so the wait polls the first row's name
        // rather than the row count.
        view.findViewById(R.id.profile_radio_month).performClick();
        waitFor("month board", () -> text(row(board, 0), R.id.leaderboard_player_name).equals("Ben Okafor"));
        assertEquals("50", text(row(board, 0), R.id.leaderboard_points_label));
        assertEquals("25", text(row(board, 1), R.id.leaderboard_points_label));
        // With players on the board, the no-players view must be INVISIBLE, not merely
        // non-visible.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.profile_view_no_players).getVisibility());
    }

    @Test
    public void aTeamWithNoPlayersShowsTheNoPlayersViewAndPopup() {
        NavDrawerActivity drawer = signIn();
        // Waits until the options menu holds item 3 before clicking it; picking it makes U8 Minis,
        // a team with an empty board, current.
        waitFor("team menu", () -> shadowOf(drawer).getOptionsMenu() != null && shadowOf(drawer).getOptionsMenu().findItem(3) != null);
        shadowOf(drawer).clickMenuItem(3);
        View profile = content(drawer).getView();
        waitFor("empty board", () -> profile.findViewById(R.id.profile_view_no_players).getVisibility() == View.VISIBLE);
        assertEquals("U8 Minis", text(profile, R.id.profile_team_name));

        // The popup is checked as the second child of the levels list's parent, and it turns
        // VISIBLE once the empty team's levels arrive.
        RelativeLayout parent = (RelativeLayout) pickSection(drawer, 5).getView().findViewById(R.id.player_levels_list_parent);
        waitFor("popup", () -> parent.getChildAt(1).getVisibility() == View.VISIBLE);
    }

    @Test
    public void playerLevelsRankPlayersOverallAndPerSkill() {
        NavDrawerActivity drawer = signIn();
        Fragment levels = pickSection(drawer, 5);
        // The overall levels come highest first, so Cleo Park at 7.8 is at index 0 and Dev Patel
        // is fourth.
        ListView list = loadedList(levels, R.id.player_levels_list_view, 4);
        assertEquals("Cleo Park", ((Level) list.getAdapter().getItem(0)).playerName);
        assertEquals("Dev Patel", ((Level) list.getAdapter().getItem(3)).playerName);
        View first = row(list, 0);
        assertEquals("7.8", text(first, R.id.player_level_view_level_text));
        // The expected colour comes from Common.colorForLevel itself, so this follows the colour
        // bands; 7.8 floors to the level-7 bar image.
        assertEquals(Common.colorForLevel(7.8f), ((TextView) first.findViewById(R.id.player_level_view_level_text)).getCurrentTextColor());
        assertEquals(R.drawable.ic_bar_level7,
                shadowOf(((ImageView) first.findViewById(R.id.player_level_view_bar_image)).getDrawable()).getCreatedFromResId());

        Spinner picker = (Spinner) levels.getView().findViewById(R.id.player_levels_skill_picker);
        // The picker must be full before a pick; position 1 is Foot Speed, and the list then
        // reorders with Ana Silva first at 7.5.
        waitFor("skills", () -> picker.getCount() == 17);
        picker.setSelection(1);
        waitFor("foot speed levels", () -> ((Level) list.getAdapter().getItem(0)).playerName.equals("Ana Silva"));
        assertEquals("Ben Okafor", ((Level) list.getAdapter().getItem(1)).playerName);
        assertEquals(7.5f, ((Level) list.getAdapter().getItem(0)).level, 0.001);
    }

    @Test
    public void compareShowsStandardsBesideTheTeamAverageOrOnePlayer() {
        NavDrawerActivity drawer = signIn();
        Fragment compare = pickSection(drawer, 6);
        ListView list = (ListView) compare.getView().findViewById(R.id.player_compare_list_view);
        // Before any player is picked, each row shows the team average for its skill beside the
        // standard, Foot Speed first.
        waitFor("team average", () -> text(row(list, 0), R.id.compare_high_score).equals("Team Avg: 27.5"));
        assertEquals("Foot Speed", text(row(list, 0), R.id.compare_skill_name));
        assertEquals("Standard: 8", text(row(list, 0), R.id.compare_standard));
        assertEquals("Team Avg: 28.5", text(row(list, 1), R.id.compare_high_score));

        // The gender button swaps the standards, so Foot Speed's standard falls from 8 to 7.
        compare.getView().findViewById(R.id.player_compare_gender_button).performClick();
        waitFor("girls' standards", () -> text(row(list, 0), R.id.compare_standard).equals("Standard: 7"));

        Spinner players = (Spinner) compare.getView().findViewById(R.id.player_compare_player_picker);
        // Five entries: the team's four players after one entry at position 0; names show as first
        // name and initial with a period, so Ana Silva becomes "Ana S.".
        waitFor("players", () -> players.getCount() == 5);
        assertEquals("Ana S.", players.getItemAtPosition(1));
        players.setSelection(1);
        waitFor("Ana's high scores", () -> text(row(list, 0), R.id.compare_high_score).equals("High: 30"));
        assertEquals("High: 22", text(row(list, 1), R.id.compare_high_score));
        // A skill Ana has no score for shows a dash, not zero.
        assertEquals("High: -", text(row(list, 2), R.id.compare_high_score));
        assertTrue(compare.getView().findViewById(R.id.player_compare_player_image).getVisibility() == View.VISIBLE);
    }

    /**
     * Stops the API once compare has loaded, then fires requests from compare, levels and profile
     * while leaving each screen, and checks the app carries on when the failures arrive after the
     * screens are gone.
     */
    @Test
    public void screensLeftWhileTheirRequestsFailGoOnWithoutThem() {
        NavDrawerActivity drawer = signIn();
        Fragment compare = pickSection(drawer, 6);
        ListView list = (ListView) compare.getView().findViewById(R.id.player_compare_list_view);
        Spinner players = (Spinner) compare.getView().findViewById(R.id.player_compare_player_picker);
        waitFor("compare", () -> players.getCount() == 5 && text(row(list, 0), R.id.compare_high_score).equals("Team Avg: 27.5"));
        api.stop();
        // A pick sends its request from a queued task: run tasks until it has gone, and no further.
        players.setSelection(1);
        ViewFlipper flipper = (ViewFlipper) compare.getView().findViewById(R.id.player_compare_view_flipper);
        while (flipper.getCurrentView().getId() != R.id.player_compare_progress) {
            // If the looper runs dry before the flipper shows progress, the pick queued no
            // request, and looping on would never end.
            assertFalse("the pick sent no request", shadowOf(Looper.getMainLooper()).isIdle());
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        compare.getView().findViewById(R.id.player_compare_gender_button).performClick();
        // leaveFor runs the fragment transaction without the looper, so compare is replaced before
        // its failed replies are handled.
        leaveFor(drawer, 5);
        leaveFor(drawer, 0).getView().findViewById(R.id.profile_radio_week).performClick();
        leaveFor(drawer, 5);
        // waitForFailedRequests counts the JsonHttpResponseHandler log lines for null bodies, so
        // this waits until at least eight requests have failed; the latest toast must then come
        // from the player levels screen.
        waitForFailedRequests(8);
        assertEquals("Player levels update failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlayerWithNoLastNameCanBeCompared() {
        // Added before sign-in, so the roster that the picker loads already holds a sixth entry,
        // at position 5.
        api.addPlayer(1, "Gus", "");
        NavDrawerActivity drawer = signIn();
        Spinner players = (Spinner) pickSection(drawer, 6).getView().findViewById(R.id.player_compare_player_picker);
        waitFor("players", () -> players.getCount() == 6);
        // An empty last name drops the initial but keeps the space and the period.
        assertEquals("Gus .", players.getItemAtPosition(5));
    }

    /**
     * Checks that when a board row view is reused for a player without a photo, the photo load
     * started for the earlier player is cancelled and the default image shown.
     */
    @Test
    public void aBoardRowReusedForAPlayerWithNoPhotoDropsThePendingPhoto() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 4 by 4 JPEG, so the API serves image bytes for player 11.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        api.givePhoto(11, jpeg.toByteArray());
        NavDrawerActivity drawer = signIn();
        ListView board = loadedList(content(drawer), R.id.leaderboard_listview, 4);
        // Clearing the memory cache makes binding row 0 start a load instead of showing a cached
        // bitmap, so a loading URI exists to check.
        ImageLoader.getInstance().clearMemoryCache();
        View recycled = board.getAdapter().getView(0, null, board);
        ImageView photo = (ImageView) recycled.findViewById(R.id.leaderboard_player_image);
        // Row 0 is player 11; startsWith is used since the key the loader keeps for a view may
        // carry more than the URI.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(photo).startsWith(api.base + "uploads/player_11.jpg"));
        // Rebinding the same view for row 1 must clear the pending load and set the ic_pp
        // drawable.
        board.getAdapter().getView(1, recycled, board);
        assertNull(ImageLoader.getInstance().getLoadingUriForView(photo));
        assertEquals(R.drawable.ic_pp, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    /**
     * Package-private so SkillsScoresVideosTest imports it statically; the view must be a
     * TextView.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
