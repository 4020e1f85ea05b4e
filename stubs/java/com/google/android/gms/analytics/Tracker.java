package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics v4 Tracker (play-services-analytics is not served by Maven
 * Central). send only logs the hit.
 */
public class Tracker {

	public void send(Map<String, String> hit) {
		Log.d("Tracker", "hit " + hit);
	}
}
