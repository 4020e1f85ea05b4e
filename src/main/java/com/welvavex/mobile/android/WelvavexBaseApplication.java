package com.welvavex.mobile.android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.android.AndroidWeatherManager;

/**
 * Base of the Android application: single GPS fixes and the weather manager.
 */
public class WelvavexBaseApplication extends android.app.Application {

	private static final long SINGLE_SHOT_TIMEOUT = 60000;

	private AndroidWeatherManager weatherManager;

	/**
	 * Waits for one good fix from the active location manager and sends it to h as Message.obj,
	 * or null when none came within the timeout. h must run on a Looper thread.
	 */
	public static void requestSingleShotLocation(Handler h, Context requester) {
		Debug.debugWrite("single shot location for " + requester.getClass().getSimpleName());
		SingleShot shot = new SingleShot(h);
		LocationManager.addListener(shot);
		h.postDelayed(shot, SINGLE_SHOT_TIMEOUT);
	}

	/** One request: the listener, and (as Runnable) its timeout. Both end on h's thread. */
	private static class SingleShot implements LocationListener, Runnable {
		private final Handler h;
		private boolean done;

		SingleShot(Handler h) {
			this.h = h;
		}

		public void positionChanged(final GpsFixData position) {
			if (position == null || position == GpsFixData.BAD_FIX)
				return;
			h.post(new Runnable() {
				public void run() {
					finish(position);
				}
			});
		}

		public void gpsStatusChange(int status, long nextAvailability) {
		}

		public void run() {
			finish(null);
		}

		private void finish(GpsFixData fix) {
			if (done)
				return;
			done = true;
			LocationManager.removeListener(this);
			h.removeCallbacks(this);
			h.sendMessage(Message.obtain(h, 0, fix));
		}
	}

	public AndroidWeatherManager getWeatherManager() {
		if (weatherManager == null)
			weatherManager = new AndroidWeatherManager(this);
		return weatherManager;
	}
}
