/*
 * Turns Android GPS updates into the app's LocationManager events. Each Location becomes a
 * GpsFixData passed to firePositionChanged, and the provider being enabled or disabled becomes
 * status 1 or 0. Each fix restarts a FIX_TIMEOUT timer on a main-looper handler, and if no new fix
 * arrives in time, fixLost reports status 0. The constructor installs itself as the active manager
 * before requesting updates, so that step happens even when permission is missing.
 */
package com.welvavex.mobile.android.gps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;

/**
 * Takes fixes from Android's GPS provider (1 s, 0 m) on the main looper and installs itself as
 * the active location manager.
 */
public class AndroidLocationManager extends LocationManager implements android.location.LocationListener {

	private final android.location.LocationManager androidManager;
	/** No fix for this long (ms) counts as GPS lost (status 0). */
	static final long FIX_TIMEOUT = 10000;
	/**
	 * Same looper as the location updates, so the timer and the callbacks run on one thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable fixLost = new Runnable() {
		public void run() {
			fireStatusChange(0, 0);
		}
	};

	public AndroidLocationManager(Context context) {
		androidManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		setActiveLocationManager(this);
		try {
			// A missing permission is only logged; no fixes arrive, and getUserLocation falls back
			// to (0,0).
			androidManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
		} catch (SecurityException e) {
			Debug.debugWrite("AndroidLocationManager: no location permission: " + e.getMessage());
		}
	}

	/** The user's last position: the last fix, the last known Android location, or (0,0). */
	public GeodeticCoordinate getUserLocation() {
		if (lastFix != null)
			return lastFix;
		Location loc = null;
		try {
			loc = androidManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			Debug.debugWrite("AndroidLocationManager: " + e.getMessage());
		}
		return loc != null ? toFix(loc) : new GeodeticCoordinate(0, 0);
	}

	static GpsFixData toFix(Location loc) {
		GpsFixData fix = new GpsFixData(loc.getLatitude(), loc.getLongitude());
		if (loc.hasAltitude())
			fix.setAltitude((float) loc.getAltitude());
		fix.setSpeed(loc.getSpeed());
		fix.setBearing(loc.getBearing());
		fix.setAccuracy(loc.getAccuracy());
		fix.setTime(loc.getTime());
		// Missing accuracy counts as the worst case; the steps are under 10 m 5, under 20 m 4,
		// under 50 m 3, under 100 m 2, else 1, so 35 m gives 3.
		float a = loc.hasAccuracy() ? loc.getAccuracy() : Float.MAX_VALUE;
		fix.setQuality(a < 10 ? 5 : a < 20 ? 4 : a < 50 ? 3 : a < 100 ? 2 : 1);
		return fix;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Removing before posting keeps a single pending timer, so status 0 fires 10 s after the
		// latest fix.
		handler.removeCallbacks(fixLost);
		handler.postDelayed(fixLost, FIX_TIMEOUT);
		firePositionChanged(toFix(location));
	}

	@Override
	public void onProviderEnabled(String provider) {
		fireStatusChange(1, 0);
	}

	@Override
	public void onProviderDisabled(String provider) {
		fireStatusChange(0, 0);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
