// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android), not the real library:
// hands out one Tracker per property id. Nothing leaves the device.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	private final HashMap<String, Tracker> mTrackers = new HashMap<String, Tracker>();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = mTrackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker();
			mTrackers.put(trackingId, tracker);
		}
		return tracker;
	}
}
