/*
 * Unit checks on the rules the screens rest on: Common's mapping of a level to a text colour,
 * badge-text colour and badge, Session's reading of an account reply and of the CSRF token from
 * headers, and LevelList's sorted import. No server runs here; each test builds its objects
 * directly, and Robolectric supplies the application context that Session is constructed with.
 */
package com.brisavik.isoccercoach;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import com.brisavik.isoccercoach.model.LevelList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the screens rest on: level colours and badges, the account and token, the sorted levels.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The Robolectric application context is enough to construct Session outside any activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void levelColoursFollowTheirBands() {
        int grey = Color.rgb(188, 188, 188);
        // Everything up to and including 1 is grey, while 10 gets a colour of its own apart from
        // 9.99.
        assertEquals(grey, Common.colorForLevel(-1f));
        assertEquals(grey, Common.colorForLevel(0.99f));
        assertEquals(grey, Common.colorForLevel(1f));
        assertEquals(Color.rgb(247, 145, 0), Common.colorForLevel(2f));
        assertEquals(Color.rgb(14, 13, 14), Common.colorForLevel(9.99f));
        assertEquals(Color.rgb(0, 0, 0), Common.colorForLevel(10f));

        // Badge text has other edges: below 1 it is white, exactly 1 is grey, and 10 has its own
        // colour.
        assertEquals(Color.WHITE, Common.colorForBadgeTextForLevel(-1f));
        assertEquals(Color.WHITE, Common.colorForBadgeTextForLevel(0.99f));
        assertEquals(grey, Common.colorForBadgeTextForLevel(1f));
        assertEquals(Color.WHITE, Common.colorForBadgeTextForLevel(2f));
        assertEquals(Color.WHITE, Common.colorForBadgeTextForLevel(9.99f));
        assertEquals(Color.rgb(241, 179, 0), Common.colorForBadgeTextForLevel(10f));
    }

    @Test
    public void badgesFollowTheFloorOfTheLevel() {
        // Values from -0.5 up to 0.99 all give the level-0 badge, 2.9 gives level 2 and 10 gives
        // level 10.
        assertEquals(R.drawable.ic_bg_bagde_level0, Common.badgeForLevel(-0.5f));
        assertEquals(R.drawable.ic_bg_bagde_level0, Common.badgeForLevel(0.99f));
        assertEquals(R.drawable.ic_bg_bagde_level1, Common.badgeForLevel(1f));
        assertEquals(R.drawable.ic_bg_bagde_level2, Common.badgeForLevel(2.9f));
        assertEquals(R.drawable.ic_bg_bagde_level9, Common.badgeForLevel(9.99f));
        assertEquals(R.drawable.ic_bg_bagde_level10, Common.badgeForLevel(10f));
        assertEquals(R.drawable.ic_bg_bagde_level10, Common.badgeForLevel(-2f));
    }

    @Test
    public void loadingAnAccountStopsAtTheFirstMissingKey() throws Exception {
        Session session = new Session(context);
        session.lastName = "Before";
        session.csrfToken = "token";
        // The reply has no last_name, so loading stops there: lastName keeps "Before", and email,
        // though present, is never read.
        session.loadAccountFromDict(new JSONObject().put("id", 9).put("first_name", "Robin").put("email", "r@example.com"));
        assertEquals(9, session.accountId);
        assertEquals("Robin", session.firstName);
        assertEquals("Before", session.lastName);
        // emailAddress keeps the value a new Session starts with, and csrfToken is untouched by
        // account loading.
        assertEquals("", session.emailAddress);
        assertEquals("token", session.csrfToken);

        JSONObject picture = new JSONObject().put("picture", new JSONObject().put("mobthumb", new JSONObject().put("url", "http://localhost/a.png")));
        JSONObject full = new JSONObject().put("id", 9).put("first_name", "Robin").put("last_name", "Lee")
                .put("email", "r@example.com").put("type", "Coach").put("created_at", "2026-01-01T00:00:00Z").put("picture", picture);
        // With every key present, the subscription id 4 is read and the picture's mobthumb url
        // lands in largeThumb.
        session.loadAccountFromDict(full.put("current_subscription", new JSONObject().put("id", 4)));
        assertEquals(4, session.currentSubscription);
        assertEquals("http://localhost/a.png", session.largeThumb);
        full.remove("current_subscription");
        // Without current_subscription the field resets to -1 rather than keeping the earlier 4.
        session.loadAccountFromDict(full);
        assertEquals(-1, session.currentSubscription);
    }

    @Test
    public void theCsrfTokenIsTheLastMatchingHeaderInAnyCase() {
        Session session = new Session(context);
        session.csrfToken = "old";
        // A header array with no CSRF header leaves the old token in place.
        session.setTokenFromHeaders(new Header[] {new BasicHeader("Content-Type", "application/json")});
        assertEquals("old", session.csrfToken);
        // Names match regardless of case and the last match wins, so "last" replaces "first".
        session.setTokenFromHeaders(new Header[] {new BasicHeader("X-CSRF-TOKEN", "first"),
                new BasicHeader("Set-Cookie", "a=b"), new BasicHeader("x-csrf-token", "last")});
        assertEquals("last", session.csrfToken);
    }

    @Test
    public void sortedLevelsOfAReplyWithoutLevelsAreEmpty() {
        // A reply with no "levels" array gives an empty list even after sorting.
        LevelList none = new LevelList();
        none.importDataFromJSONSorted(new JSONObject());
        assertEquals(0, none.levels.size());
    }
}
