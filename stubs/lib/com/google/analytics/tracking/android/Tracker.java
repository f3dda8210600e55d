// Stand-in for Google Analytics v2's Tracker, not the real library: it only keeps the hits it was
// given in the public list hits ("view:<name>", "event:<category>/<action>/<label>/<value>"), so a
// test can read them. Nothing leaves the device.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracker {
	public final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

	Tracker() {
	}

	public void sendView(String appScreen) {
		hits.add("view:" + appScreen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		hits.add("event:" + category + "/" + action + "/" + label + "/" + value);
	}
}
