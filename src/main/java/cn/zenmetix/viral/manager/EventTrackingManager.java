/*
 * Sends fixed Google Analytics hits: one screen view and two click events. Each call fetches the
 * tracker for a fixed tracking ID from the shared GoogleAnalytics instance.
 */
package cn.zenmetix.viral.manager;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class EventTrackingManager {

    private static Tracker getTracker( Context context ){
        GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
        Tracker tracker = ga.getTracker("UA-XXXXXXXX-X");
        return tracker;
    }

    public static void sendStart( Context context ){
        Tracker tracker = getTracker(context);
        tracker.sendView("Start Android");
    }

    public static void sendEventStart( Context context ){
        Tracker tracker = getTracker(context);
        // The arguments are category, action, label and a numeric value.
        tracker.sendEvent("start", "click", "02_android", 2l);
    }

    public static void sendEventRecord( Context context ){
        Tracker tracker = getTracker(context);
        tracker.sendEvent("record", "click", "04_android", 4l);
    }

}
