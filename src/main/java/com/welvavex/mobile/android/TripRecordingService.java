package com.welvavex.mobile.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welvavex.mobile.debug.Debug;

/**
 * Runs while a track is recording, so the process (and the recorder in the application) stays
 * alive with no screen open.
 */
public class TripRecordingService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Debug.debugWrite("trip recording service started");
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Debug.debugWrite("trip recording service stopped");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
