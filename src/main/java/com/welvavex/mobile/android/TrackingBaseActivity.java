package com.welvavex.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.welvavex.mobile.android.map.overlays.MapOverlayPOI;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

/**
 * Base of the screens that work on the recording trip: trip life cycle, tracking, waypoints,
 * navigation to the current waypoint, media points and trip sync. The state lives in the
 * application (trip, recorder) and, for navigation, in this class (one per process).
 */
public abstract class TrackingBaseActivity extends WelvavexBaseActivity implements MapOverlayPOI.OnPOITappedListener {

	public static final String NAVIGATION_FINISH = "com.welvavex.mobile.android.NAVIGATION_FINISH";
	public static final String EXTRA_BOOL_CLEAR_NAVIGATION = "com.welvavex.mobile.android.EXTRA_BOOL_CLEAR_NAVIGATION";
	public static final String NAVIGATION_UPDATE_CURRENT_POINT_REACHED = "com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED";

	/** Buttons of layout mark_menu; each tag holds its request-3 "type" (1 photo .. 5 track). */
	public static final int[] MARK_BUTTONS = {R.id.mark_photo, R.id.mark_video, R.id.mark_audio, R.id.mark_point, R.id.mark_track};

	/** The point being navigated to; null = no navigation. */
	private static PointOfInterest currentWaypoint;
	private static ToneGenerator toneGenerator;

	/** A fix within the arrival radius of the target ends the navigation (point reached). */
	private static final LocationListener arrivalListener = new LocationListener() {
		public void positionChanged(GpsFixData fix) {
			PointOfInterest wp = currentWaypoint;
			if (wp == null || fix == null || fix == GpsFixData.BAD_FIX || fix.distanceTo(wp) > ConfigurationManager.arrivalRadius.get())
				return;
			currentWaypoint = null;
			Context app = OutdoorsApplication.getInstance();
			app.sendBroadcast(new Intent(NAVIGATION_UPDATE_CURRENT_POINT_REACHED).setPackage(app.getPackageName()));
		}

		public void gpsStatusChange(int status, long nextAvailability) {
		}
	};

	/** What to do once a trip exists (ensureActiveTrip may ask first). */
	protected boolean shouldStartTracking = false;
	protected boolean shouldCreateWaypoint = false;

	/** Output of the running photo capture. */
	protected Uri photoUri;

	protected PointOfInterest activePoi;
	/** The trip activePoi belongs to (null: the recording trip). */
	protected Trip activePoiTrip;
	/** The point tapped on the map (popup menu 22). */
	protected PointOfInterest popupPOI;

	@Override
	protected void onResume() {
		super.onResume();
		ActivityRecorder ar = getOutdoorsApplication().getActivityRecorder();
		if (ar != null)
			registerRecordingListener(ar);
		if (getOutdoorsApplication().isRecording())
			startService(new Intent(this, TripRecordingService.class));
	}

	/** The screen's listener for recorder updates. */
	protected void registerRecordingListener(ActivityRecorder ar) {
	}

	/** Location track mode this screen prefers: 0 power saving, 1 continuous. */
	protected int defaultTrackMode() {
		return 0;
	}

	protected abstract void updateViews();

	protected abstract void createdTrip();

	/** Refreshes the screen after points changed (from any thread). */
	protected void updatedPOIs() {
		runOnUiThread(new Runnable() {
			public void run() {
				updateViews();
			}
		});
	}

	// --- trip life cycle ---

	/**
	 * True when a trip is active. Otherwise asks (dialogId 5 = track, 14 = waypoint) to continue
	 * the suspended trip or opens the create-trip dialog under request dialogId, and returns false;
	 * shouldStartTracking / shouldCreateWaypoint are acted on once the trip exists.
	 */
	protected boolean ensureActiveTrip(final int dialogId, int titleRes, int msgRes) {
		final OutdoorsApplication app = getOutdoorsApplication();
		if (app.tripWasSuspended()) {
			new AlertDialog.Builder(this).setTitle(titleRes).setMessage(msgRes)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						app.continueActiveTrip();
						if (app.getActivityRecorder() != null)
							registerRecordingListener(app.getActivityRecorder());
						tripReady();
					}
				})
				.setNegativeButton(R.string.new_trip, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						app.closeTrip();
						startActivityForResult(new Intent(TrackingBaseActivity.this, app.getDialogCreateTripClass()), dialogId);
					}
				}).show();
		} else if (app.tripActive()) {
			return true;
		} else {
			startActivityForResult(new Intent(this, app.getDialogCreateTripClass()), dialogId);
		}
		return false;
	}

	/** Does what waited for a trip. */
	private void tripReady() {
		if (shouldStartTracking)
			startTracking();
		if (shouldCreateWaypoint)
			showDialog(3);
		updateViews();
	}

	/** Creates and saves a new fishing trip and makes it the recording trip (not yet tracking). */
	protected void createActiveTrip(int recordingInProgressID, String tripName, String animalName, int teamServerId) {
		Trip trip = new Trip();
		trip.setName(tripName, true);
		if (animalName != null)
			trip.setAnimalName(animalName);
		trip.setActivity(11);
		trip.setUserId((int) ConfigurationManager.userId.get());
		trip.setTimeStamp(DateTime.getCurrentTimeInLocalTimeZone());
		TripManager.getInstance().saveTrip(trip);
		ActivityRecorder ar = new ActivityRecorder(11, trip, this);
		OutdoorsApplication app = getOutdoorsApplication();
		// the trip is in place before its id is, so no other thread loads a second copy of it
		app.setRecordingTrip(trip);
		app.setActivityRecorder(ar);
		ConfigurationManager.currentlyRecordingTripId.set(trip.getId());
		ConfigurationManager.currentlyRecordingTripPaused.set(true);
		registerRecordingListener(ar);
		Debug.debugWrite("created trip " + trip.getId() + " " + tripName);
		createdTrip();
	}

	/** Closes the recording trip; it is uploaded when logged in. */
	protected void closeActiveTrip() {
		setCurrentWaypointLocation(null);
		stopTripRecordingService();
		Trip trip = getOutdoorsApplication().getRecordingTrip();
		getOutdoorsApplication().closeTrip();
		if (trip != null && getLoginManager().isUserLoggedIn()) {
			showTripSyncStatus(true);
			AndroidOnlineTripManager.getInstance().saveAndSync(trip, new CallbackHandler() {
				public boolean callbackAction(Object data, String message) {
					showTripSyncStatus(false);
					return true;
				}
			});
		}
	}

	// --- tracking ---

	protected void startTracking() {
		shouldStartTracking = false;
		OutdoorsApplication app = getOutdoorsApplication();
		if (app.tripWasSuspended())
			app.continueActiveTrip();
		ActivityRecorder ar = app.getActivityRecorder();
		if (ar == null)
			return;
		if (ar.isPaused())
			ar.resume();
		else if (!ar.isRecording())
			ar.start();
		registerRecordingListener(ar); // createActiveTrip may have put another listener in
		ConfigurationManager.currentlyRecordingTripPaused.set(false);
		startService(new Intent(this, TripRecordingService.class));
	}

	protected void pauseTracking() {
		ActivityRecorder ar = getOutdoorsApplication().getActivityRecorder();
		if (ar == null)
			return;
		ar.pause();
		ConfigurationManager.currentlyRecordingTripPaused.set(true);
		stopTripRecordingService();
	}

	protected void toggleTracking() {
		if (getOutdoorsApplication().isRecording()) {
			pauseTracking();
		} else {
			shouldStartTracking = true;
			if (ensureActiveTrip(5, R.string.trip_continue_message, R.string.track_continue_message))
				startTracking();
		}
	}

	protected void stopTripRecordingService() {
		stopService(new Intent(this, TripRecordingService.class));
	}

	// --- waypoints and navigation ---

	/** The mark dialog (3): the five actions of the mark menu, answered like request 3. */
	protected Dialog createMarkDialog() {
		final Dialog dialog = new Dialog(this, R.style.DefaultDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.mark_menu);
		if (!isFishApp())
			dialog.findViewById(R.id.trophy_button).setVisibility(View.VISIBLE);
		View.OnClickListener l = new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				onActivityResult(3, 2, new Intent().putExtra("type", Integer.parseInt((String) v.getTag())));
			}
		};
		for (int id : MARK_BUTTONS)
			dialog.findViewById(id).setOnClickListener(l);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		return id == 3 ? createMarkDialog() : super.onCreateDialog(id);
	}

	/** Starts the waypoint creation (mark dialog 3 once a trip exists). */
	public void createWaypoint() {
		shouldCreateWaypoint = true;
		if (ensureActiveTrip(14, R.string.trip_continue_message, R.string.point_continue_message))
			showDialog(3);
	}

	/**
	 * Opens the position prompt for a new point at poi's position (or at the current fix when
	 * poiHadInfo is false); the answer (request 2) becomes a waypoint.
	 */
	public void markPosition(PointOfInterest poi, boolean poiHadInfo) {
		Intent intent = new Intent(this, getOutdoorsApplication().getPositionDialogClass());
		GeodeticCoordinate pos = poiHadInfo ? new GeodeticCoordinate(poi.getLatitude(), poi.getLongitude()) : LocationManager.getActiveLocationManager().getFastFixPosition();
		if (pos != null) {
			intent.putExtra("extra_bool_location_provided", true);
			intent.putExtra("extra_lat", pos.getLatitude());
			intent.putExtra("extra_long", pos.getLongitude());
			if (pos.isAltitudeAvailable())
				intent.putExtra("extra_alt", pos.getAltitude());
		}
		if (poi.getName() != null)
			intent.putExtra("extra_name", poi.getName());
		intent.putExtra("extra_desc", poi.getDescription());
		intent.putExtra("extra_type", poi.getSubType());
		startActivityForResult(intent, 2);
		cleanActivePoi(false);
	}

	public void setActivePoi(PointOfInterest poi, Trip trip, Media media) {
		activePoi = poi;
		activePoiTrip = trip;
		if (media != null)
			poi.setMedia(media);
	}

	/** Forgets the active point, saving its trip first if asked. */
	public void cleanActivePoi(boolean save) {
		if (save && activePoi != null) {
			Trip trip = activePoiTrip != null ? activePoiTrip : getOutdoorsApplication().getRecordingTrip();
			if (trip != null)
				TripManager.getInstance().saveTrip(trip);
		}
		activePoi = null;
		activePoiTrip = null;
	}

	/** Screens with a movable map marker keep its state here before leaving. */
	public void onSaveMovableMarkerState() {
	}

	/** A point tapped on the map opens the popup menu (22). */
	public void onPOITapped(PointOfInterest poi) {
		popupPOI = poi;
		showDialog(22);
	}

	/** Adds activePoi (or a new point) with these values to the recording trip and saves it. */
	public void addCurrentEditablePoi(String name, String desc, GeodeticCoordinate position, int mode, double accuracy) {
		PointOfInterest poi = activePoi != null ? activePoi : new PointOfInterest();
		poi.setName(name);
		poi.setDescription(desc);
		poi.setTimestamp(DateTime.getCurrentTimeInLocalTimeZone());
		poi.setLatitude(position.getLatitude());
		poi.setLongitude(position.getLongitude());
		if (position.isAltitudeAvailable())
			poi.setAltitude(position.getAltitude());
		Trip trip = getOutdoorsApplication().getRecordingTrip();
		if (trip == null)
			return;
		poi.setOrderInTrip(trip.getAndIncrementNextPoiOrder());
		trip.getPoints().addElement(poi);
		if (poi.getMedia() != null)
			trip.incrementMediaCount();
		TripManager.getInstance().saveTrip(trip);
		updatedPOIs();
	}

	/** Navigates to poi; null ends the navigation. */
	public void setCurrentWaypointLocation(PointOfInterest poi) {
		currentWaypoint = poi;
		LocationManager.addListener(arrivalListener);
		if (poi == null)
			sendBroadcast(new Intent(NAVIGATION_FINISH).setPackage(getPackageName()).putExtra(EXTRA_BOOL_CLEAR_NAVIGATION, true));
	}

	/** Navigates to a position (a track's start or end, a goto result); poiId 0 = not a stored point. */
	public void setCurrentWaypointLocation(String name, int poiId, double lat, double lon, String type) {
		PointOfInterest poi = new PointOfInterest(lat, lon);
		poi.setName(name);
		poi.setId(poiId);
		Debug.debugWrite("navigating to " + type + " " + name);
		setCurrentWaypointLocation(poi);
	}

	public PointOfInterest getCurrentWaypoint() {
		return currentWaypoint;
	}

	private static boolean isCurrentWaypoint(PointOfInterest poi) {
		PointOfInterest wp = currentWaypoint;
		return wp != null && poi != null && (wp == poi || (poi.getId() > 0 && wp.getId() == poi.getId()));
	}

	/** An edited point that is the navigation target replaces it. */
	public void checkUpdateCurrentWaypoint(PointOfInterest poi) {
		if (isCurrentWaypoint(poi))
			currentWaypoint = poi;
	}

	/** A deleted point that is the navigation target ends the navigation. */
	public void checkForDeletingCurrentWaypoint(PointOfInterest poi) {
		if (isCurrentWaypoint(poi))
			setCurrentWaypointLocation(null);
	}

	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		super.broadcastReceived(context, action, intent);
		if (NAVIGATION_FINISH.equals(action) && intent.getBooleanExtra(EXTRA_BOOL_CLEAR_NAVIGATION, false))
			currentWaypoint = null;
	}

	// --- media ---

	public void takePhoto() {
		photoUri = MediaManager.createMediaOutputUri(this, Media.TYPE_PHOTO);
		if (photoUri != null)
			MediaManager.takePhoto(this, 65, photoUri);
		else
			showToast(R.string.media_mount_ext_mem_msg);
	}

	public void takeVideo() {
		getOutdoorsApplication().takeVideo(this, 66);
	}

	public void recordAudio() {
		startActivityForResult(MediaManager.getAudioCaptureIntent(), 67);
	}

	/**
	 * A photo was saved: a photo point at the current fix. promptToSend (several photos in a row)
	 * stores it at once; otherwise the position prompt asks for its details.
	 */
	public void photoTaken(String photoUri, int photoSize, boolean promptToSend) {
		mediaCaptured(photoUri, photoSize, Media.TYPE_PHOTO, promptToSend);
	}

	public void videoRecorded(String uri, int size) {
		mediaCaptured(uri, size, Media.TYPE_VIDEO, false);
	}

	private void mediaCaptured(String uri, int size, String type, boolean storeAtOnce) {
		Trip trip = getOutdoorsApplication().getRecordingTrip();
		Media media = new Media(uri, type);
		media.setSize(size);
		long now = DateTime.getCurrentTimeInLocalTimeZone();
		media.setTimestamp(now);
		GpsFixData fix = LocationManager.getActiveLocationManager().getFastFixPosition();
		PointOfInterest poi = fix != null ? new PointOfInterest(fix.getLatitude(), fix.getLongitude()) : new PointOfInterest(0, 0);
		if (fix != null && fix.isAltitudeAvailable())
			poi.setAltitude(fix.getAltitude());
		int label = Media.TYPE_PHOTO.equals(type) ? R.string.photo : Media.TYPE_VIDEO.equals(type) ? R.string.act_video : R.string.act_audio;
		poi.setName(getString(label) + " " + (trip != null ? trip.getNextMediaId(type, false) : "1"));
		poi.setDescription("");
		poi.setTimestamp(now);
		poi.setSyncDirtyFlags(Integer.MAX_VALUE);
		poi.setMedia(media);
		if (storeAtOnce) {
			activePoi = poi;
			addCurrentEditablePoi(poi.getName(), "", new GeodeticCoordinate(poi.getLatitude(), poi.getLongitude()), 0, 0);
			activePoi = null;
		} else {
			launchAddMediaDialogPositionPrompt(poi, fix != null);
		}
	}

	/** Without a prompt screen the media point is stored as it is. */
	public void launchAddMediaDialogPositionPrompt(PointOfInterest poi, boolean poiHasLocationInfo) {
		activePoi = poi;
		addCurrentEditablePoi(poi.getName(), poi.getDescription(), new GeodeticCoordinate(poi.getLatitude(), poi.getLongitude()), 0, 0);
		activePoi = null;
	}

	// --- sync ---

	public void startSyncingTrips(boolean showMsgOnConcurrentSyncDetected) {
		if (!getLoginManager().isUserLoggedIn()) {
			promptLoginRegister();
		} else if (AndroidOnlineTripManager.getInstance().isSavingTrip()) {
			if (showMsgOnConcurrentSyncDetected)
				showToast(R.string.sync_notification_wait);
		} else {
			startService(new Intent(getApplicationContext(), TripSyncService.class));
			tripSyncStarted();
		}
	}

	/** A sync began (screens animate their sync button). */
	public void tripSyncStarted() {
	}

	/** Shows that the recording trip is being uploaded (true) or done (false). */
	protected void showTripSyncStatus(boolean syncing) {
		if (syncing)
			runOnUiThread(new Runnable() {
				public void run() {
					tripSyncStarted();
				}
			});
	}

	// --- GPS tones ---

	public void playGpsFoundTone() {
		playTone(ToneGenerator.TONE_PROP_ACK);
	}

	public void playGpsLostTone() {
		playTone(ToneGenerator.TONE_PROP_NACK);
	}

	private void playTone(int tone) {
		if (!ConfigurationManager.sound.get())
			return;
		if (toneGenerator == null)
			toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
		toneGenerator.startTone(tone, 300);
	}

	// --- results ---

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle extras = data != null ? data.getExtras() : null;
		switch (requestCode) {
		case 5: // trip prompts: the create-trip dialog
		case 14:
			if (resultCode == 2 && extras != null) {
				createActiveTrip(requestCode, extras.getString("tripName"), extras.getString("animal"), -1);
				tripReady();
			} else {
				shouldStartTracking = false;
				shouldCreateWaypoint = false;
			}
			break;
		case 17: // edit point
			if (resultCode == 2 && extras != null && activePoi != null) {
				activePoi.setName(extras.getString("extra_name"), true);
				activePoi.setDescription(extras.getString("extra_desc"), true);
				double lat = extras.getDouble("extra_lat");
				double lon = extras.getDouble("extra_long");
				boolean moved = lat != activePoi.getLatitude() || lon != activePoi.getLongitude();
				activePoi.setLatitude(lat, moved);
				activePoi.setLongitude(lon, moved);
				if (moved) {
					activePoi.setAltitude(0);
					activePoi.setAltitudeAvailable(false);
				}
				if (activePoi.getMedia() == null)
					activePoi.setSubType(extras.getInt("extra_type", -1), true);
				checkUpdateCurrentWaypoint(activePoi);
				cleanActivePoi(true);
				updatedPOIs();
			}
			break;
		case 59: // goto
			if (resultCode == 2 && extras != null) {
				int poiId = extras.getInt("extra_poi_id", -1);
				setCurrentWaypointLocation(extras.getString("extra_name"), poiId < 0 ? 0 : poiId,
						extras.getDouble("extra_lat"), extras.getDouble("extra_long"), extras.getString("extra_type"));
				showToast(R.string.wpt_set);
			}
			break;
		case 67: // audio (the screens that take photos and videos handle 65 and 66)
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				Uri uri = data.getData();
				MediaManager.scanMedia(this, uri.getPath());
				mediaCaptured(uri.toString(), MediaManager.getSizeFromUri(this, uri), Media.TYPE_AUDIO, false);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
