/*
 * Adds app-wide activity behaviour on top of the tracking base: a daily fish-trip lifecycle,
 * waypoint marking, trip closing with background upload, a repeating photo capture loop and a
 * crossfading image helper. In fish mode, starting the activity, new positions, waypoint marks,
 * photos and active-trip checks all go through ensureFishTripLifeCycle. That method creates,
 * resumes or rolls over the recording trip, and a new trip is then registered with this activity
 * as its recording listener. Work that may run off the UI thread hands view updates back through
 * runOnUiThread or the handler. The inherited photoUri and the showGalleryDialog flag carry state
 * between one photo result and the next capture.
 */
package com.welvavex.outdoors.cabelas;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.cabelas.widgets.CabelasSplashActivity;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.RecordingListener;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Base class for all the Cabelas Activity.
 * All Activities related to the Cabelas app should extend this class
 */
public abstract class CabelasBaseActivity extends TrackingBaseActivity implements RecordingListener {

	protected static final String URI = "com.welvavex.mobile.android.media.URI";

	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the activity. The photo worker thread uses it to restart capture on that thread.
	 */
	protected final Handler handler = new Handler();
	
	/**
	 * Set after a photo is saved. A later cancelled capture refreshes the points once and clears
	 * it; a capture error clears it without a refresh.
	 */
	private boolean showGalleryDialog = false;

	/**
	 * Get the application.
	 * 
	 * This is a convenience method that automatically casts getApplication()
	 */
	protected CabelasApplication  getCabelasApplication() {
		return (CabelasApplication) getApplication();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before any content view is set, so it comes
		// before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs off the UI thread with auto-creation turned off, so starting the activity can roll
		// over or resume an existing trip but never creates one.
		if (isFishApp() && (!getCabelasApplication().isRecording())) {
			new Thread() {
				@Override
				public void run() {
					ensureFishTripLifeCycle(false);
				}
			}.start();
		}
	}
	
	@Override
	protected void registerRecordingListener(ActivityRecorder ar) {
		ar.setRecordingListener(this);
	}
	
	@Override
	protected void postSplashSequence() {
		checkLogin();
		super.postSplashSequence();
	}
	
	/**
	 * Start the waypoint creation process
	 */
	@Override
	public void createWaypoint() {
		shouldStartTracking = false;
		shouldCreateWaypoint = true;

		if  (isFishApp()) {
			// Fish mode opens the mark activity directly and relies on markWaypoint to ensure a
			// trip exists. Other modes first require an active trip and then show dialog 3.
			Intent i = new Intent(this,getCabelasApplication().getMarkActivityClass());
			startActivityForResult(i, 3);
			//Analytics
			tracker.send(new HitBuilders.EventBuilder().setLabel("Mark Dialog").build()); 
		} else if (ensureActiveTrip(14,R.string.trip_continue_message,R.string.point_continue_message)) {
			showDialog(3);
			//Analytics
			tracker.send(new HitBuilders.EventBuilder().setLabel("Mark Dialog").build()); 
		}
	}


	@Override
	protected boolean ensureActiveTrip (int dialog_id,int title,int msg) {
		// In fish mode this always returns true, because the lifecycle call creates a trip when
		// none is active.
		boolean success = true;
		if (isFishApp()) {
			ensureFishTripLifeCycle(true);
		} else {
			success = super.ensureActiveTrip(dialog_id, title, msg);
		}
		return success;
	}

	//Handle Fish Trip lifecycle aspects.. start, resume and rollover
	public synchronized void ensureFishTripLifeCycle(boolean tripAutoCreationEnabled) {

		// The method is synchronized on the activity, so the onStart thread, position updates and
		// UI callers cannot roll over or create a trip at the same time.
		if (getCabelasApplication().tripActive() ) {
			//active trip exists ?
			Trip fishTrip = getCabelasApplication().getRecordingTrip();
			DateTime tripStartDateTime = new DateTime(fishTrip.getTimeStamp());
			// Rolls over once local time passes the end of the day the trip started. A trip
			// started in the morning is kept for the rest of that day; the first call on a later
			// day closes it.
			if (DateTime.getCurrentTimeInLocalTimeZone() > tripStartDateTime.getEndOfDay()) {
				//Existing trip started on a previous day
				Log.i("CBA", "- Active fish trip rolls over next day -");
				// Read before closeActiveTrip, because closing stops the recorder and the
				// recording state would be lost.
				boolean wasRecording = getCabelasApplication().isRecording();
				//Close prior trip
				closeActiveTrip();
				if (wasRecording) {
					// The new name is the trip template text, a space, and the current local date
					// in year-month-day form.
					SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
					Calendar cal = Calendar.getInstance(TimeZone.getDefault()); //Current "relative" date
					String currentDateStr = dateformat.format(cal.getTime());
					String newFishTripName = getString(R.string.trip_desc_template) + " " + currentDateStr;
					// Recording ID 10 makes createActiveTrip skip the animal-name mapping and the
					// extra save.
					createActiveTrip(10, newFishTripName, null, -1);
					// Tracking restarts only if the old trip was recording. Otherwise no trip
					// remains, and a later call with auto-creation enabled will create one.
					startTracking();
				}
				// This may run on the onStart worker thread, so the subclass hook is posted to the
				// UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						updateTrip();
					}
				});
			}
			else if (getCabelasApplication().tripWasSuspended()) {
				Log.i("CBA", "- Active fish trip was suspended -");
				// A trip from today that was not suspended needs no action.
				getCabelasApplication().continueActiveTrip();
			}
		} else if (tripAutoCreationEnabled) {
			//Create a new trip !
			Log.i("CBA", "- Active fish trip not found. Create a new one -");
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal = Calendar.getInstance(TimeZone.getDefault()); //Current "relative" date
			String currentDateStr = dateformat.format(cal.getTime());
			String newFishTripName = getString(R.string.trip_desc_template) + " " + currentDateStr;
			// Unlike the rollover path, this only creates the trip; it does not call
			// startTracking.
			createActiveTrip(10, newFishTripName, null, -1);
			runOnUiThread(new Runnable() {
				public void run() {
					updateTrip();
				}
			});
		}
	}

	//For subclasses......
	@Override
	protected void updateViews() {
		//Do nothing
	}

	/**
	 * Subclass hook, always invoked on the UI thread after a trip is created or rolled over.
	 */
	protected void updateTrip() {
		//Do nothing
	}


	@Override
	protected void createActiveTrip(int recordingInProgressID, String tripName, String animalName, int teamServerId) {
		// The supplied team server ID is ignored; -1 is always passed up.
		super.createActiveTrip(recordingInProgressID, tripName, animalName, -1);	// Always pass -1 for the TeamServer ID
		
		// The recorder created by the parent is registered with this activity as its listener, so
		// onNewPosition keeps driving the fish lifecycle. It is also stored on the app object that
		// later calls read from.
		ActivityRecorder ar = getOutdoorsApplication().getActivityRecorder();
		ar.setRecordingListener(this);
		getCabelasApplication().setActivityRecorder(ar);
		
		Trip theTrip = ar.getCurrentTrip();

		// IDs 26 and 10 keep the trip as created. Other IDs store the mapped animal type and save
		// the trip.
		if ((recordingInProgressID != 26) && (recordingInProgressID != 10)) {
			theTrip.setAnimalName(getAnimalEnumFromAnimalName(animalName));
			TripManager.getInstance().saveTrip (theTrip);
		}	
	}
	
	@Override
	protected void createdTrip() {
	}
	

	//Mapping Animal Display Name to Animal Type
	public String getAnimalEnumFromAnimalName(String animalName) {
		
		// The two resource arrays are matched by index: display name i maps to enum i.
		CharSequence animalNameStrings[] = getResources().getTextArray(R.array.animal_type_strings);
		CharSequence animalTypeEnums[] = getResources().getTextArray(R.array.animal_type_enum);
		
		// Null, empty or unmatched names return the first enum. A name equal to display entry 2
		// returns enum entry 2.
		String animalEnum = (String)(animalTypeEnums[0]); /* set to default value */
		if ((animalName == null) || (animalName.length() == 0)) {
			return animalEnum;
		}

		for (int i=0; i < animalNameStrings.length; i++) {
			if (!animalNameStrings[i].equals(animalName))
				continue;
			animalEnum = (String)(animalTypeEnums[i]);
			break;
		}
		return animalEnum;
	}
	
	/**
	 * Create a point of interest at the given position and with the Subtype / Type.
	 */
	public void markWaypoint(String pointname, String desc, int subtype, GeodeticCoordinate position) {
		if (isFishApp()) {
			// Ensures a fish trip exists before the recorder's current trip is read below.
			ensureFishTripLifeCycle(true);
		}
		PointOfInterest poi = new PointOfInterest();
		// MAX_VALUE sets every bit except the sign bit, so all flag bits are marked dirty for the
		// new point.
		poi.setSyncDirtyFlags(Integer.MAX_VALUE);
		poi.setName(pointname);
		poi.setDescription(desc);
		long timeStamp = DateTime.getCurrentTimeInLocalTimeZone();
		poi.setTimestamp(timeStamp);
		poi.setSubType(subtype);
		poi.setLatitude(position.getLatitude());
		poi.setLongitude(position.getLongitude());
		if (position.isAltitudeAvailable()) {
			poi.setAltitude(position.getAltitude());
		}
		ActivityRecorder ar = getCabelasApplication().getActivityRecorder();
		Trip trip = ar.getCurrentTrip();
		// The trip hands out its next order number and advances it, so successive points get
		// consecutive orders before the trip is saved.
		poi.setOrderInTrip((trip.getAndIncrementNextPoiOrder()));
		trip.getPoints().addElement(poi);
		TripManager.getInstance().saveTrip(trip);
		updatedPOIs();
		shouldCreateWaypoint = false;
	}

	/**
	 * the current active trip will be closed
	 */
	@Override
	protected void closeActiveTrip() {
		// The shared recording ID and paused flag are reset even when no recorder exists.
		setCurrentWaypointLocation(null);
		ConfigurationManager.currentlyRecordingTripId.set(-1L);
		ConfigurationManager.currentlyRecordingTripPaused.set(false);
		
		ActivityRecorder ar = getCabelasApplication().getActivityRecorder();
		// With no recorder, the trip is neither saved, synced nor closed on the app object.
		if (ar != null) {			
			ar.stop();
			ar.close();
			stopTripRecordingService();
			Trip aTrip = getOutdoorsApplication().getRecordingTrip();
			if (aTrip != null) {
				aTrip.setFlag(11, false);
				TripManager.getInstance().saveTrip(aTrip);
				
				AndroidOnlineTripManager tripManager = AndroidOnlineTripManager.getInstance();

				// Upload starts only for a logged-in user, while the sync service is idle, and
				// when this trip is not already being saved.
				if (getLoginManager().isUserLoggedIn() && !TripSyncService.isRunning() && !tripManager.isBeingSaved(aTrip.getId())) { // Don't sync when syncService is currently running.
					showTripSyncStatus(true);
					tripManager.saveAndSync(aTrip, new CallbackHandler() {
						@Override
						public boolean callbackAction(Object data, final String message) {
							//Make syncing done notification.
							runOnUiThread(new Runnable() {
								public void run() {
									showTripSyncStatus(false);
									// Message "1" and message "2" show different upload errors.
									// Any other message, including null, is reported as a
									// successful upload.
									if ("1".equals(message)){
										Toast.makeText(CabelasBaseActivity.this, R.string.error_trip_upload_illegal_concurrent_sync, Toast.LENGTH_SHORT).show();				
									} else if ("2".equals(message)) {
										Log.w("CBA>closeActiveTrip", getString(R.string.error_trip_upload) + ". Problems: " + data);
										Toast.makeText(CabelasBaseActivity.this, R.string.error_trip_upload, Toast.LENGTH_SHORT).show();				
									}
									else{
										Toast.makeText(CabelasBaseActivity.this, R.string.trip_uploaded, Toast.LENGTH_SHORT).show();				
									}
								}
							});
							return true;
						}
					});
				}
				
				
				// The upload runs asynchronously, so the trip is closed and field values are reset
				// without waiting for the callback.
				getCabelasApplication().closeTrip();
				TripFieldManager.resetAllValues();
				OutdoorsApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
			}
		}
	}
	
	//Help to generate Cabelas ON-Line compatible param
	protected String cabelasOnlineArgs() {
		return getCabelasApplication().cabelasOnlineArgs();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle extras;
		// Request 2 returns waypoint data only when the result code is also 2; a missing extras
		// bundle is ignored.
		switch (requestCode) {
			case 2:
				if (resultCode == 2) {
					extras = data.getExtras();
					if (extras != null) {
						if (isFishApp()) {
							showProgressDialog(R.string.working);
							// In fish mode, marking can create or roll over a trip, so it runs on
							// a worker thread behind a progress dialog. The dialog is dismissed
							// back on the UI thread.
							new Thread() {
								public void run() {
									GeodeticCoordinate poiPosition = new GeodeticCoordinate(extras.getDouble("extra_lat"), extras.getDouble("extra_long"));
									if (extras.containsKey("extra_alt")) {
										// Altitude is set only when the extra is present; the type
										// defaults to -1 when absent.
										poiPosition.setAltitude(extras.getFloat("extra_alt"));
									}
									markWaypoint(extras.getString("extra_name"),
											extras.getString("extra_desc"),
											extras.getInt("extra_type",-1),
											poiPosition);
									runOnUiThread(new Runnable() {
										public void run() {
											dismissProgressDialog();
											updateViews();
										}
									});
								}
							}.start();
						}
						else {
							GeodeticCoordinate poiPosition = new GeodeticCoordinate(extras.getDouble("extra_lat"), extras.getDouble("extra_long"));
							if (extras.containsKey("extra_alt")) {
								poiPosition.setAltitude(extras.getFloat("extra_alt"));
							}
							markWaypoint(extras.getString("extra_name"),
									extras.getString("extra_desc"),
									extras.getInt("extra_type",-1),
									poiPosition);
						}
					}
				}
				break;
			// Request 68 is the code takeMultiPhotos uses for the camera.
			case 68:
				if (Activity.RESULT_OK == resultCode) {
					final Intent resultIntent = data;
					Thread t = new Thread() {
						public void run() {
							// A URI returned in the result takes precedence; otherwise the output
							// URI created before capture is used.
							if (resultIntent != null && resultIntent.getData() != null)
								photoUri = resultIntent.getData();
							int photoSize = MediaManager.getSizeFromUri(CabelasBaseActivity.this, photoUri);
							if (photoUri != null) {
								MediaManager.scanMedia(CabelasBaseActivity.this, photoUri.getPath());
								photoTaken(photoUri.toString(), photoSize, true);
							}
							// Clearing the URI and posting takeMultiPhotos starts another capture
							// right away. The loop continues until the user cancels or an error
							// occurs.
							photoUri = null;
							showGalleryDialog = true;
							handler.post(new Runnable() {
								@Override
								public void run() {
									takeMultiPhotos();
								}
							});
						}
					};
					t.start();
				} else if (Activity.RESULT_CANCELED == resultCode) { 
					//User cancelled !
					MediaManager.cancelPhotoCapture(this, photoUri);
					photoUri = null;
					// The points are refreshed once on cancel, and only if at least one photo was
					// saved in this loop.
					if(showGalleryDialog){
						updatedPOIs();
						showGalleryDialog=false;
					}
				} else {  
					Log.w("TBA","Error taking photo. ResultCode = " + resultCode);
					photoUri = null;
					showGalleryDialog=false;
					Toast.makeText(this, getString(R.string.error_msg_capturing_photo), Toast.LENGTH_SHORT).show();
				}
				// Returns directly so photo results never reach the parent handler.
				return;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		Dialog thisdialog;
		UnitFormatter uf;
		switch (id) {
		
			// Dialog 69 shows the gallery publish form, with length and weight labels filled from
			// the unit formatter.
			case 69:{
				dialog = new Dialog(this, R.style.DefaultDialogTheme);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_gallery_publish);
				Spinner gallery_type_spinner = (Spinner)dialog.findViewById(R.id.spinner1);
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.gallery_types, R.layout.item_spinner);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				gallery_type_spinner.setAdapter(adapter);
				Button button_next = (Button)dialog.findViewById(R.id.button1);
				uf = new UnitFormatter();
				((TextView)dialog.findViewById(R.id.textView5)).setText(uf.getShortLengthUnits());
				((TextView)dialog.findViewById(R.id.textView3)).setText(uf.getWeightUnits());
				thisdialog = dialog;
				button_next.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						thisdialog.dismiss();
						Toast.makeText(CabelasBaseActivity.this, "To be implemented", Toast.LENGTH_SHORT).show();
					}
				});
				break;
			}
			default: dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public void photoTaken(String photoUri, int photoSize, boolean promptToSend){
		if (isFishApp()) {
			ensureFishTripLifeCycle(true);
		}
		super.photoTaken(photoUri, photoSize, promptToSend);
	}
	
	protected void takeMultiPhotos(){
		photoUri = null; 
		//take photo
		try{ 
			// Any exception leaves photoUri null, which leads to the storage message instead of
			// the camera.
			photoUri = MediaManager.createMediaOutputUri(this, Media.TYPE_PHOTO);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (photoUri != null) {
			// The result comes back to onActivityResult under request 68.
			MediaManager.takePhoto(this, 68, photoUri);
		} else {
			Toast.makeText(this, getString(R.string.media_mount_ext_mem_msg), Toast.LENGTH_SHORT).show();
		}
	}
	
	protected Class splashActivityClass() {
		return CabelasSplashActivity.class;
	}
	
	/**
	 * Recording Listener interface implementation
	 */
	@Override
	public void recordingUpdate() {
	}
	@Override
	public void onNewPosition() {
		// Every position fix in fish mode runs the lifecycle with auto-creation on, so a trip is
		// created, resumed or rolled over on the next fix.
		if (isFishApp()) {
			ensureFishTripLifeCycle(true);
		}
	}
	@Override
	public void lapUpdate() {
	}
	@Override
	public void gpsLostUpdate() {
	}
	@Override
	public void gpsFoundUpdate() {
	}
	
	/**
	 * Cycles through drawables by fading the next image in over the current one. With three images
	 * the current/next pairs go 0/1, 1/2, 2/0 and repeat. The constructor reads index 1, so the
	 * array needs at least two entries.
	 */
	protected static class AnimationAlphaTimer implements Animation.AnimationListener,Runnable {
		int current = 0;
		int next = 1;
		int[] drawableResources;
		AlphaAnimation fadeIn;
		ImageView transitionView,permanentView;
		
		public AnimationAlphaTimer(int[] drawableResources,ImageView transitionView,ImageView permanentView) {
			this.drawableResources = drawableResources;
			this.transitionView = transitionView;
			this.permanentView = permanentView;
			this.permanentView.setVisibility(View.VISIBLE);
			this.transitionView.setVisibility(View.INVISIBLE);
			this.permanentView.setImageResource(drawableResources[current]);
			this.transitionView.setImageResource(drawableResources[next]);
			fadeIn = new AlphaAnimation(0.0f , 1.0f);//Constructor AlphaAnimation(float fromAlpha, float toAlpha)
			fadeIn.setDuration(300);       
			// Fill-after keeps the faded-in view opaque until onAnimationEnd hides it and swaps
			// the images.
			fadeIn.setFillAfter(true);
			fadeIn.setAnimationListener(this);//Listen the effect ending
		}
		
		/**
		 * Only cancels the scheduled next fade; an animation already running still finishes and
		 * reschedules itself.
		 */
		public void pause() {
			transitionView.removeCallbacks(this);
		}
		
		/**
		 * Cancels any pending fade first, so the manual fade and the timer do not both queue a
		 * run.
		 */
		public void trigger() {
			transitionView.removeCallbacks(this);
			run();
		}
		
		@Override
		public void run() {
			transitionView.startAnimation(fadeIn);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			current = (current + 1) % drawableResources.length;
			next = (current + 1) % drawableResources.length;
			permanentView.setImageResource(drawableResources[current]);
			transitionView.setVisibility(View.INVISIBLE);
			transitionView.setImageResource(drawableResources[next]);
			// Scheduled on the transition view, the same view whose callbacks pause and trigger
			// remove.
			transitionView.postDelayed(this,60000);//Animate every min
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}		
	}
	
}
