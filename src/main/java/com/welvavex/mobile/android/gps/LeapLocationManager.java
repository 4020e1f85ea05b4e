package com.welvavex.mobile.android.gps;

import android.content.Context;

/**
 * The location manager of Leap devices; coordinates are then formatted in the Leap style.
 */
public class LeapLocationManager extends AndroidLocationManager {

	public LeapLocationManager(Context context) {
		super(context);
	}
}
