package com.brisavik.isoccercoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.brisavik.isoccercoach.BusEvents.TeamUpdatedEvent;
import com.brisavik.isoccercoach.fragments.CoachProfileFragment;
import com.brisavik.isoccercoach.fragments.PlayerCompareFragment;
import com.brisavik.isoccercoach.fragments.PlayerLevelsFragment;
import com.brisavik.isoccercoach.fragments.ScoreVerificationFragment;
import com.brisavik.isoccercoach.fragments.SkillListFragment;
import com.brisavik.isoccercoach.fragments.TeamFeedFragment;
import com.brisavik.isoccercoach.fragments.VideoTopicsFragment;
import com.brisavik.isoccercoach.model.Leaderboard;

import apistandin.ApiStandIn;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * Sign in, drawer, team switch, help center, log out, session refresh.
 */
public class AppShellTest extends AppRunner {

    @Test
    public void signInOpensTheDrawerAndAStoredAccountSkipsTheForm() {
        NavDrawerActivity drawer = signIn();
        Session session = Session.getInstance(drawer);
        assertEquals(7, session.accountId);
        assertEquals("U12 Strikers", session.currentTeamName);
        assertTrue(session.csrfToken.length() > 0);

        // A new process reads the account back from preferences and goes straight on.
        Session.instance = null;
        LoginActivity again = launchLogin();
        // With a stored account, the login screen finishes at once with no typing and hands over
        // to the drawer activity.
        assertTrue(again.isFinishing());
        assertEquals(NavDrawerActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedOrEmptySignInShowsAMessageAndStays() {
        LoginActivity login = launchLogin();
        // An empty password is caught during the tap itself, so the toast is already there without
        // running the looper.
        typeAndSignIn(login, ApiStandIn.EMAIL, "");
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast());

        // A wrong password is refused in an asynchronous reply; the screen stays open and the
        // account id stays at -1, meaning no account.
        typeAndSignIn(login, ApiStandIn.EMAIL, "wrong");
        waitFor("refusal", () -> ShadowToast.getTextOfLatestToast().startsWith("Sign in failed"));
        assertFalse(login.isFinishing());
        assertEquals(-1, Session.getInstance(login).accountId);
    }

    @Test
    public void theDrawerShowsTheProfileFirstAndEachSectionOnAPick() {
        NavDrawerActivity drawer = signIn();
        assertTrue(content(drawer) instanceof CoachProfileFragment);
        Class<?>[] sections = {CoachProfileFragment.class, SkillListFragment.class, TeamFeedFragment.class,
                ScoreVerificationFragment.class, VideoTopicsFragment.class, PlayerLevelsFragment.class,
                PlayerCompareFragment.class};
        // Picks run from the last row down to row 0, so every pick, the first included, replaces a
        // different screen, and the list ends checked on row 0.
        for (int position = sections.length - 1; position >= 0; position--) {
            assertEquals(sections[position], pickSection(drawer, position).getClass());
        }
        ListView list = (ListView) drawer.findViewById(R.id.navigation_drawer);
        assertEquals(0, list.getCheckedItemPosition());
        // There are seven rows, so row 6 carries the seventh section title.
        assertEquals(drawer.getString(R.string.title_section7), list.getAdapter().getItem(6));
    }

    @Test
    public void pickingATeamMakesItCurrentMovesTheTickAndReloadsTheScreen() {
        NavDrawerActivity drawer = signIn();
        Menu menu = teamMenu(drawer);
        // Item ids are team ids, and a tick followed by a space marks the current team, here team
        // 1.
        assertEquals("\u2713 U12 Strikers", menu.findItem(1).getTitle().toString());
        assertEquals("U10 Rockets", menu.findItem(2).getTitle().toString());
        // Recording starts before the tap so that the team event is not missed.
        List<Object> events = recordEvents();

        shadowOf(drawer).clickMenuItem(2);
        Session session = Session.getInstance(drawer);
        waitFor("team change", () -> session.currentTeamId == 2 && !events.isEmpty());
        assertEquals("U10 Rockets", session.currentTeamName);
        // A fresh Session still reports team 2, so the choice was saved.
        Session.instance = null;
        assertEquals(2, Session.getInstance(drawer).currentTeamId);

        // The menu is rebuilt after the change; title gives null until item 2 is back, and then
        // the tick has moved from team 1 to team 2.
        waitFor("menu rebuilt", () -> "\u2713 U10 Rockets".equals(title(drawer, 2)));
        assertEquals("U12 Strikers", title(drawer, 1));
        TextView teamName = (TextView) content(drawer).getView().findViewById(R.id.profile_team_name);
        assertEquals("U10 Rockets", teamName.getText().toString());
        waitForRocketsBoard(drawer);
    }

    @Test
    public void aTeamPickedWithTheDrawerOpenComesBackWhenItCloses() {
        NavDrawerActivity drawer = signIn();
        teamMenu(drawer);
        // Home opens the drawer, and while it is open the action bar menu is empty, so a size of 0
        // confirms the open state.
        shadowOf(drawer).clickMenuItem(android.R.id.home);
        waitFor("drawer open and menu emptied", () -> slid(drawer)
                && ((DrawerLayout) drawer.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START)
                && shadowOf(drawer).getOptionsMenu().size() == 0);

        // A team chosen while the drawer is open still becomes current.
        shadowOf(drawer).clickMenuItem(2);
        waitFor("team change", () -> Session.getInstance(drawer).currentTeamId == 2);
        // Closing the drawer brings the menu back, with the tick now on team 2 and Logout (id -1)
        // still present.
        shadowOf(drawer).clickMenuItem(android.R.id.home);
        waitFor("menu back with the tick moved", () -> slid(drawer)
                && "\u2713 U10 Rockets".equals(title(drawer, 2)));
        assertEquals("Logout", title(drawer, -1));
        waitForRocketsBoard(drawer);
    }

    @Test
    public void aFailedTeamListLeavesHelpCenterAndLogout() throws Exception {
        NavDrawerActivity drawer = signIn();
        teamMenu(drawer);
        api.stop();
        drawer.invalidateOptionsMenu();
        waitFor("fallback menu", () -> shadowOf(drawer).getOptionsMenu().size() == 2);
        Menu menu = shadowOf(drawer).getOptionsMenu();
        assertEquals("Help Center", menu.getItem(0).getTitle().toString());
        assertEquals("Logout", menu.getItem(1).getTitle().toString());
        startApi();
    }

    @Test
    public void helpCenterOpensTheHelpSite() {
        NavDrawerActivity drawer = signIn();
        // Id -2 is Help Center; it starts a view intent for a web address rather than a screen of
        // the app.
        shadowOf(drawer).clickMenuItem(-2);
        Intent help = shadowOf(drawer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().startsWith("https://support.example/"));
    }

    @Test
    public void logoutClearsTheAccountAndTheNextRequestIsRefused() {
        NavDrawerActivity drawer = signIn();
        // Id -1 is Logout. The mask checks only the new-task and clear-task flags and ignores any
        // others set on the intent.
        shadowOf(drawer).clickMenuItem(-1);
        assertTrue(drawer.isFinishing());
        Intent next = shadowOf(drawer).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        LoginActivity login = launch(LoginActivity.class, next);
        // Unlike after a sign-in, this login screen stays open, so no account is stored any more.
        assertFalse(login.isFinishing());
        // The one-element array lets the anonymous handler write the status, and 0 means that no
        // reply has come yet.
        int[] status = {0};
        ISHttpClient.get("teams", null, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                status[0] = statusCode;
            }
        });
        waitFor("refusal", () -> status[0] != 0);
        assertEquals(401, status[0]);

        typeAndSignIn(login, ApiStandIn.EMAIL, ApiStandIn.PASSWORD);
        waitFor("sign-in", login::isFinishing);
        // Signing in again gives a working session whose team menu loads.
        teamMenu(launch(NavDrawerActivity.class, shadowOf(login).getNextStartedActivity()));
    }

    @Test
    public void sessionRefreshRereadsTheTeamAndAnnouncesIt() {
        NavDrawerActivity drawer = signIn();
        Session session = Session.getInstance(drawer);
        assertEquals(-1, session.currentSubscription);
        api.giveSubscription(1);
        List<Object> events = recordEvents();

        // The refresh runs asynchronously and is announced by a TeamUpdatedEvent on the bus.
        session.updateCurrentTeamSession();
        waitFor("team update", () -> !events.isEmpty());
        assertTrue(events.get(0) instanceof TeamUpdatedEvent);
        assertTrue(session.currentSubscription != -1);
        // A new Session reads back the refreshed subscription, and the team name is unchanged.
        Session.instance = null;
        assertEquals(session.currentSubscription, Session.getInstance(drawer).currentSubscription);
        assertEquals("U12 Strikers", Session.getInstance(drawer).currentTeamName);
    }

    /** The profile's board reloaded for U10 Rockets; a test ends only after such a reload. */
    private static void waitForRocketsBoard(NavDrawerActivity drawer) {
        ListView board = (ListView) content(drawer).getView().findViewById(R.id.leaderboard_listview);
        waitFor("the new team's board", () -> board.getAdapter().getCount() == 2
                && ((Leaderboard) board.getAdapter().getItem(0)).playerName.equals("Eli Novak"));
    }

    /** Lets the drawer slide on: time passes and the screen is drawn, which moves it. */
    private static boolean slid(NavDrawerActivity drawer) {
        // It always returns true, so it can lead an && chain in a waitFor condition and run once
        // on every poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View screen = drawer.getWindow().getDecorView();
        // The bitmap matches the decor view's size, so the whole window is drawn.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** The title of a menu item, or null while the rebuilt menu waits for the team list. */
    private static String title(NavDrawerActivity drawer, int id) {
        android.view.MenuItem item = shadowOf(drawer).getOptionsMenu().findItem(id);
        return item == null ? null : item.getTitle().toString();
    }

    private static Menu teamMenu(NavDrawerActivity drawer) {
        // The menu counts as loaded once Logout (id -1) is in it and it holds more than two items,
        // which is more than the Help Center and Logout fallback, so team rows are present.
        waitFor("team menu", () -> shadowOf(drawer).getOptionsMenu() != null
                && shadowOf(drawer).getOptionsMenu().findItem(-1) != null
                && shadowOf(drawer).getOptionsMenu().size() > 2);
        return shadowOf(drawer).getOptionsMenu();
    }
}
