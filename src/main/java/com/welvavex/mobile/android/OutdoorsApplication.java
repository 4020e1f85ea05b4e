package com.welvavex.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.Facebook;
import com.google.android.gms.analytics.Tracker;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.inapp.UpgradeActivity;
import com.welvavex.mobile.android.locations.UserLocationManager;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The outdoors application: start-up, the recording and guide trips, and the app-wide managers.
 */
public abstract class OutdoorsApplication extends WelvavexBaseApplication {

	private static OutdoorsApplication instance;

	/** Preference key -> ConfigurationManager setting; filled by the subclass. */
	protected Hashtable settings;

	private Trip recordingTrip;
	private Trip guideTrip;
	private ActivityRecorder activityRecorder;

	private List<WelvavexMapType> mapTypes;
	private List<WelvavexMapType> mapOverlays;
	private MapPackManager mapPackManager;
	private UserLocationManager userLocationManager;
	private Tracker tracker;

	public static OutdoorsApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Application.init(this);
		ConfigurationManager.init(this);
		initAppUrl();
		new SQLiteTripManager(this);
		new AndroidLocationManager(this);
		MessageManager.init(this);
		AndroidOnlineTripManager.init(this);
		// A trip that was recording when the process ended stays suspended until continueActiveTrip().
		if (tripWasSuspended())
			Debug.debugWrite("trip " + ConfigurationManager.currentlyRecordingTripId.get() + " is suspended");
	}

	/** Settles ConfigurationManager.serverUrl. */
	protected abstract void initAppUrl();

	public abstract Typeface getTitleFont();

	public abstract Class getMainActivityClass();

	public abstract Class getTripReviewActivityClass();

	public abstract Class getMapPackRegionSelectClass();

	public abstract Class getSplashActivityClass();

	public abstract Class getMessageViewActivityClass();

	public abstract Class getLoginActivityClass();

	public abstract Class getPositionDialogClass();

	public abstract Class getDialogCreateTripClass();

	public abstract Class getMapActivityClass();

	/** The maps page. */
	public abstract Class getMobileMapsActivityClass();

	public abstract Intent getMapPackHelpIntent();

	public abstract void sendUserToSunsetLearningPage(Context con);

	public abstract String getFacebookAppId();

	public abstract String getUserIdentification();

	/** Drawable of a POI marker for its subtype and media type. */
	public abstract int getMarkerResourceIdByPoiSubtype(int subtype, String className);

	public Hashtable getSettings() {
		return settings;
	}

	/** Called after the store reported a purchase of the product. */
	public void productPurchased(int purchaseProductId) {
		Debug.debugWrite("product purchased: " + purchaseProductId);
	}

	public void showUpgradeActivity(Context context) {
		context.startActivity(new Intent(context, UpgradeActivity.class));
	}

	/** Sets the datum; returns false when it was refused. */
	public boolean changeDatum(String datum, Context context) {
		ConfigurationManager.datum.set(datum);
		return true;
	}

	/** Starts the camera for a video; the result comes back under activityRequestCode. */
	public void takeVideo(WelvavexBaseActivity activity, int activityRequestCode) {
		Uri output = MediaManager.createMediaOutputUri(activity, Media.TYPE_VIDEO);
		if (output == null) {
			Toast.makeText(activity, R.string.media_mount_ext_mem_msg, Toast.LENGTH_SHORT).show();
			return;
		}
		activity.startActivityForResult(MediaManager.getVideoCaptureIntent(output), activityRequestCode);
	}

	/** Opens the map pack tool for the trip's region (-1: no trip). */
	public boolean openMapCacheTool(Context context, int tripId) {
		Intent intent = new Intent(context, getMapPackRegionSelectClass());
		intent.putExtra("tripId", tripId);
		context.startActivity(intent);
		return true;
	}

	// --- recording trip ---

	/** A trip is open (recording, paused or suspended), in memory or still stored. */
	public boolean tripActive() {
		return ConfigurationManager.currentlyRecordingTripId.get() != -1 && getRecordingTrip() != null;
	}

	/** The trip is open but nothing records it (e.g. after a restart) until continueActiveTrip(). */
	public boolean tripWasSuspended() {
		return tripActive() && activityRecorder == null;
	}

	public boolean isRecording() {
		return activityRecorder != null && activityRecorder.isRecording();
	}

	/** The open trip, loaded when only its id is known; null when none. */
	public synchronized Trip getRecordingTrip() {
		if (recordingTrip == null && ConfigurationManager.currentlyRecordingTripId.get() != -1) {
			recordingTrip = TripManager.getInstance().getFullTrip((int) ConfigurationManager.currentlyRecordingTripId.get());
			if (recordingTrip == null) {
				Debug.debugWrite("open trip is gone");
				ConfigurationManager.currentlyRecordingTripId.set(-1L);
				ConfigurationManager.currentlyRecordingTripPaused.set(false);
			}
		}
		return recordingTrip;
	}

	public synchronized void setRecordingTrip(Trip trip) {
		recordingTrip = trip;
	}

	public ActivityRecorder getActivityRecorder() {
		return activityRecorder;
	}

	public void setActivityRecorder(ActivityRecorder recorder) {
		activityRecorder = recorder;
	}

	/** Gives the suspended trip a recorder again; it records unless it was paused. */
	public synchronized void continueActiveTrip() {
		Trip trip = getRecordingTrip();
		if (trip == null)
			return;
		activityRecorder = new ActivityRecorder(trip.getActivity(), trip, this);
		if (!ConfigurationManager.currentlyRecordingTripPaused.get())
			activityRecorder.start();
	}

	public synchronized void closeTrip() {
		if (activityRecorder != null) {
			activityRecorder.stop();
			activityRecorder.close();
		}
		if (recordingTrip != null)
			TripManager.getInstance().saveTrip(recordingTrip);
		ConfigurationManager.currentlyRecordingTripId.set(-1L);
		ConfigurationManager.currentlyRecordingTripPaused.set(false);
		recordingTrip = null;
		activityRecorder = null;
		TripFieldManager.resetAllValues();
	}

	/** Called after a trip closed. There is one GPS track mode here, so only a note is logged. */
	public static void trySwitchingToTheMostPowerSavingLocationTrackMode() {
		if (!instance.isRecording())
			Debug.debugWrite("no trip recording: GPS stays in its single track mode");
	}

	// --- guide trip ---

	public Trip guideTrip() {
		return guideTrip;
	}

	public boolean guideTripActive() {
		return guideTrip != null;
	}

	public void setGuideTrip(Trip trip) {
		guideTrip = trip;
	}

	public void resetGuideTrip() {
		guideTrip = null;
	}

	// --- maps ---

	public int getDefaultMapTypeIndex() {
		return 0;
	}

	public List<WelvavexMapType> getAvailableMapTypes() {
		if (mapTypes == null)
			mapTypes = Arrays.asList(new WelvavexMapType('r', "Road", 18),
					new WelvavexMapType('s', "Satellite", 18),
					new WelvavexMapType('t', "Topo", 16));
		return mapTypes;
	}

	/** Tile overlays; element 2 is the public lands set. */
	public List<WelvavexMapType> getAvailableMapOverlays() {
		if (mapOverlays == null)
			mapOverlays = Arrays.asList(new WelvavexMapType('l', "Lake Contours", 16),
					new WelvavexMapType('n', "Nautical Charts", 16),
					new WelvavexMapType('p', "Public Land", 16));
		return mapOverlays;
	}

	public MapPackManager getMapPackManager() {
		if (mapPackManager == null)
			mapPackManager = new MapPackManager(this);
		return mapPackManager;
	}

	public UserLocationManager getUserLocationManager() {
		if (userLocationManager == null)
			userLocationManager = new UserLocationManager(this);
		return userLocationManager;
	}

	// --- social network, analytics ---

	public boolean isLoggedInToFacebook() {
		return Facebook.isLoggedIn(getFacebookAppId());
	}

	public void loginToFacebook(Activity activity) {
		String outcome = Facebook.login(activity, getFacebookAppId());
		Debug.debugWrite("Facebook login: " + outcome);
		Toast.makeText(activity, outcome, Toast.LENGTH_SHORT).show();
	}

	public Tracker getTracker() {
		if (tracker == null)
			tracker = new Tracker();
		return tracker;
	}
}
