// Stand-in for Segment's old Android analytics SDK, which no registry serves: it logs what it is
// given and sends nothing.
package com.segment.android;

import android.app.Activity;
import android.content.Context;

import com.segment.android.models.Props;
import com.segment.android.models.Traits;

/**
 * Each call prints one standard-output line: the activity's or context's simple class name, or the
 * screen, event or user and its data.
 */
public class Analytics {

    public static void onCreate(Context context) {
        System.out.println("analytics: onCreate " + context.getClass().getSimpleName());
    }

    public static void activityStart(Activity activity) {
        System.out.println("analytics: start " + activity.getClass().getSimpleName());
    }

    public static void activityResume(Activity activity) {
        System.out.println("analytics: resume " + activity.getClass().getSimpleName());
    }

    public static void activityPause(Activity activity) {
        System.out.println("analytics: pause " + activity.getClass().getSimpleName());
    }

    public static void activityStop(Activity activity) {
        System.out.println("analytics: stop " + activity.getClass().getSimpleName());
    }

    public static void screen(String name) {
        System.out.println("analytics: screen " + name);
    }

    public static void track(String event, Props properties) {
        System.out.println("analytics: track " + event + " " + properties);
    }

    public static void identify(String userId, Traits traits) {
        System.out.println("analytics: identify " + userId + " " + traits);
    }
}
