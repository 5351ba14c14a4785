package com.brisavik.isoccercoach;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;


import apistandin.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;
import com.brisavik.isoccercoach.BusEvents.TeamChangedEvent;
import com.brisavik.isoccercoach.BusEvents.TeamUpdatedEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the API stand-in on the port of ISHttpClient's base URL and drives the app from its
 * launcher activity, as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRunner {

    protected ApiStandIn api;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startApi() throws Exception {
        // The process-wide Session outlives a test; a new run starts with none.
        Session.instance = null;
        api = ApiStandIn.start(URI.create(ISHttpClient.BASE_URL).getPort());
    }

    @After
    public void stopApi() {
        try {
            for (ActivityController<?> controller : controllers) {
                controller.close();
            }
        } finally {
            api.stop();
        }
    }

    /**
     * Runs the main looper, where the HTTP handlers answer, until the condition holds. The deadline
     * only ends a test that has failed, so it leaves a busy machine room to answer.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Recreates the activity from its saved state, as after the system killed the app. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                return (T) controller.recreate().get();
            }
        }
        throw new AssertionError("not launched here");
    }

    protected LoginActivity launchLogin() {
        return launch(LoginActivity.class, null);
    }

    /** Types the account into the sign-in form and taps the button. */
    protected static void typeAndSignIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Signs in with the stand-in's account and opens the drawer activity that sign-in starts. */
    protected NavDrawerActivity signIn() {
        LoginActivity login = launchLogin();
        typeAndSignIn(login, ApiStandIn.EMAIL, ApiStandIn.PASSWORD);
        waitFor("sign-in", login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        NavDrawerActivity drawer = launch(NavDrawerActivity.class, next);
        Session session = Session.getInstance(drawer);
        waitFor("team session", () -> session.currentTeamName.length() > 0);
        return drawer;
    }

    /** The fragment that the drawer's pick put in the content container. */
    protected static Fragment content(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps a drawer row, as a user does, and returns the fragment it shows. */
    protected static Fragment pickSection(NavDrawerActivity drawer, int position) {
        ListView sections = (ListView) drawer.findViewById(R.id.navigation_drawer);
        sections.performItemClick(null, position, position);
        return content(drawer);
    }

    /**
     * Taps a drawer row and runs the transaction without the main looper, so the replies that the
     * left screen still waits for reach it after it is gone.
     */
    protected static Fragment leaveFor(NavDrawerActivity drawer, int position) {
        ListView sections = (ListView) drawer.findViewById(R.id.navigation_drawer);
        sections.performItemClick(null, position, position);
        drawer.getFragmentManager().executePendingTransactions();
        return drawer.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the main looper until this many requests have failed for want of a server. */
    protected static void waitForFailedRequests(int count) {
        waitFor(count + " failed requests", () -> ShadowLog.getLogsForTag("JsonHttpResponseHandler").stream()
                .filter(log -> log.msg.startsWith("response body is null")).count() >= count);
    }

    /** Waits until the list in the fragment's view holds at least the given number of rows. */
    protected static ListView loadedList(Fragment fragment, int listId, int rows) {
        ListView list = (ListView) fragment.getView().findViewById(listId);
        waitFor("rows of " + fragment.getClass().getSimpleName(), () -> list.getAdapter().getCount() >= rows);
        return list;
    }

    /** Binds one row of the list, the way the list does when it shows it. */
    protected static android.view.View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Records the team events that the bus delivers from now on. */
    protected static List<Object> recordEvents() {
        List<Object> events = new ArrayList<>();
        BusProvider.getInstance().register(new Object() {
            @Subscribe
            public void onTeamUpdated(TeamUpdatedEvent event) {
                events.add(event);
            }

            @Subscribe
            public void onTeamChanged(TeamChangedEvent event) {
                events.add(event);
            }
        });
        return events;
    }
}
