/*
 * Registers with LocationManager while recording and removes itself on pause, stop or close. Each
 * start or resume opens a new track, so a pause and resume splits the recording into two tracks.
 * Every accepted fix saves the whole trip through the TripManager instance and then notifies the
 * listener. stop also saves the trip, but close only detaches.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import android.content.Context;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

/**
 * Records GPS fixes into a trip: each fix that moved at least the update distance is appended to
 * the trip's last track and the trip is saved. It starts not recording; start() and resume()
 * open a new track.
 */
public class ActivityRecorder implements LocationListener {

	private final int activity;
	private final Trip trip;
	private RecordingListener listener;
	private boolean recording;
	private boolean paused;

	public ActivityRecorder(int activity, Trip trip, Context ctx) {
		this.activity = activity;
		this.trip = trip;
		// Refreshes TripFieldManager from the trip here and after each recorded fix.
		TripFieldManager.updateFromTrip(trip);
	}

	public void setRecordingListener(RecordingListener listener) {
		this.listener = listener;
	}

	public Trip getCurrentTrip() {
		return trip;
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isPaused() {
		return paused;
	}

	public void start() {
		Debug.debugWrite("ActivityRecorder: start recording trip " + trip.getId() + " activity " + activity);
		paused = false;
		startTrack();
	}

	public void pause() {
		// pause has an effect only while recording, so calling it twice or before start leaves
		// paused unchanged.
		if (recording) {
			stopListening();
			paused = true;
		}
	}

	public void resume() {
		// resume has an effect only while not recording and always opens a new track rather than
		// continuing the last one.
		if (!recording) {
			paused = false;
			startTrack();
		}
	}

	public void stop() {
		stopListening();
		paused = false;
		TripManager.getInstance().saveTrip(trip);
	}

	public void close() {
		// Unlike stop, close does not save the trip; it drops the listener so no more callbacks
		// reach it.
		stopListening();
		listener = null;
	}

	private void startTrack() {
		Track track = new Track();
		// The number is one more than the current track count, so a trip with two tracks gets
		// "Track 3"; the name is marked dirty for sync.
		track.setName("Track " + (trip.getTracks().size() + 1), true);
		trip.addTrack(track);
		recording = true;
		LocationManager.addListener(this);
	}

	private void stopListening() {
		LocationManager.removeListener(this);
		recording = false;
	}

	@Override
	public void positionChanged(GpsFixData fix) {
		// Fixes that arrive after pause or stop, and null or BAD_FIX values, are dropped before
		// they touch the trip.
		if (!recording || fix == null || fix == GpsFixData.BAD_FIX)
			return;
		Track track = trip.getLastTrack();
		// A fallback for a trip with no track, which gets an unnamed track.
		if (track == null) {
			track = new Track();
			trip.addTrack(track);
		}
		// A fix closer to the last stored position than updateDistance is skipped. If the last
		// position has no fix data, the new fix is always kept.
		if (!track.getPositions().isEmpty()) {
			GpsPosition last = (GpsPosition) track.getPositions().lastElement();
			if (last.hasPositionData() && last.getGpsFixData().distanceTo(fix) < ConfigurationManager.updateDistance.get())
				return;
		}
		track.addPosition(new GpsPosition(fix));
		TripManager.getInstance().saveTrip(trip);
		TripFieldManager.updateFromTrip(trip);
		RecordingListener l = listener; // onNewPosition may close this recorder (trip rolled over)
		if (l != null) {
			l.onNewPosition();
			l.recordingUpdate();
		}
	}

	@Override
	public void gpsStatusChange(int status, long nextAvailability) {
		if (listener == null || !recording)
			return;
		// Status 1 reports the GPS as found, and any other status value reports it as lost.
		if (status == 1)
			listener.gpsFoundUpdate();
		else
			listener.gpsLostUpdate();
	}
}
