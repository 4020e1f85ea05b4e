/*
 * Shows the user's trip list and lets the user filter it (all, own or archived trips), sort it
 * through a dialog, start a sync, and handle results from the trip edit and delete screens. Filter
 * and sort choices live in the default shared preferences, which the list and the sync-status line
 * read back. The sync button spins while the sync service runs or a trip is being saved online,
 * and sync callbacks or the trip-updated local broadcast stop it and refresh the list. The
 * activity registers with the sync service in onCreate and removes itself in onDestroy. Deletes
 * run on a worker thread and finish on the UI thread.
 */
package com.welvavex.outdoors.cabelas.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RadioGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.dialogs.DialogTripSort;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.cabelas.widgets.MyTripListView;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

public class ToolTripsActivity extends ToolBaseActivity implements CallbackHandler {
	
	private MyTripListView myTripsView;
    /**
     * Shared by the filter, sort and status code under the keys "show_all_trips",
     * "show_archived_trips", "trip_sort_field" and "trip_sort_asc".
     */
    SharedPreferences mPrefs;
    /**
     * Spin for the sync button, stopped by setting the repeat count to 0 so the current turn ends,
     * and restarted by tripSyncStarted with an infinite count.
     */
    private RotateAnimation rotateAnimation;
	
	@Override
	protected String getViewTitle()
	{
		return getString(R.string.trips);
	}
	
	@Override
	protected String getToolName()
	{
	    return null;
	}

	@Override
	protected int toolViewLayout()
	{
		return R.layout.tool_trips;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    // A window feature only takes effect before content is set, so this call comes ahead of
	    // super.onCreate.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
		super.onCreate(savedInstanceState);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		myTripsView = (MyTripListView) findViewById(R.id.MyTripsView);
		myTripsView.setIsFishApp(isFishApp());
		
		leftButton.setImageResource(R.drawable.icon_sort);

		// Pivots at half the button's own width and height so it turns in place, one full turn per
		// 1500 ms, repeating until the count is lowered.
		rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setRepeatMode(Animation.RESTART);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setDuration(1500);

		rightButton.setImageResource(R.drawable.button_sync);
		rightButtonLabel.setText(R.string.action_sync);
		rightButtonLabel.setVisibility(View.VISIBLE);
		// Trip-updated broadcasts arrive in broadcastReceived below.
		registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");
		
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.trip_list_radio_group);
		// With no stored preference the Cabela's-only button is checked. The archived choice is
		// not restored here, so its stored flag is cleared to match the list.
		mPrefs.edit().putBoolean("show_archived_trips", false).commit();
		// check runs before the listener is attached, so restoring the button neither writes
		// preferences nor rebuilds the list.
		radioGroup.check(mPrefs.getBoolean("show_all_trips", false) ? R.id.all_activities_button : R.id.cabelas_activities_button);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				// Starting from the stored values lets the archived button keep the current
				// show_all_trips value; e.g. choosing archived after "all" leaves showAll true and
				// sets showArchived true.
				boolean showAll = mPrefs.getBoolean("show_all_trips", false);
				boolean showArchived = mPrefs.getBoolean("show_archived_trips", false);
				
				if (checkedId == R.id.all_activities_button) {
					showAll = true;
					showArchived = false;
				} else if (checkedId == R.id.cabelas_activities_button) {
					showAll = false;
					showArchived = false;
				} else if (checkedId == R.id.archived_trips_button) {
					showArchived = true;
				}
				
				// Both keys are committed synchronously before the list is rebuilt below.
				mPrefs.edit()
					.putBoolean("show_all_trips", showAll)
					.commit();
				mPrefs.edit()
					.putBoolean("show_archived_trips", showArchived)
					.commit();
				
				// The list gets the archived flag directly, and the status line is recomputed
				// because it is empty while archived trips show.
				myTripsView.showArchivedTripsOnly(showArchived);
				myTripsView.refreshTripList();
								
				updateSyncStatusString();
			}
			
		});
		
		// Registration lets the service call callbackAction and tripSyncStarted; it must be
		// matched by the removal in onDestroy.
		TripSyncService.registerListener(this);
		setupTools();		
	}
	
	@Override
	protected void onDestroy()
	{
		// Removed before the base teardown so the service stops calling into a finishing activity.
		TripSyncService.removeListner(this);
		super.onDestroy();
	}
	
	@Override 
	protected int getRootViewId()
	{
		return R.id.root_view;
	}
	
	@Override
	protected void broadcastReceived(Context c, String action, Intent intent)
	{
		super.broadcastReceived(c, action, intent);
		if ("BROADCAST_TRIP_UPDATED".equals(action))
		{
			updateViews();
			updateSyncStatusString();
			//stop spinning icon if nothing is happening
			if (!TripSyncService.isRunning() && !AndroidOnlineTripManager.getInstance().isSavingTrip()) {
				rotateAnimation.setRepeatCount(0);
				rightButton.setClickable(true);
			}
		}
	}


	/**
	 * Acts only when a user id is stored (not -1): shows the list and sync controls, and either
	 * keeps the button disabled and spinning while work is in progress, or ends the spin and
	 * re-enables it; with no user id nothing changes.
	 */
	private void setSyncControlVisibility()
	{
		Debug.debugWrite("TTA:: userId = " + ConfigurationManager.userId.get());
		
		if (ConfigurationManager.userId.get() != -1)
		{
			updateSyncStatusString();

			myTripsView.setVisibility(View.VISIBLE);
			
			rightButtonLabel.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setClickable(false);
			if (TripSyncService.isRunning() || AndroidOnlineTripManager.getInstance().isSavingTrip())
			{
				// hasStarted keeps a resume during a running sync from restarting the spin at
				// zero.
				if (!rotateAnimation.hasStarted()) {
					rightButton.startAnimation(rotateAnimation);
				}
			}
			else {
				rotateAnimation.setRepeatCount(0);
				rightButton.setClickable(true);
			}
		}		
	}
	
	/**
	 * Yields the last-update text plus the backup note, or null when archived trips show or no
	 * sync time is stored, Integer.MIN_VALUE marking "never synced"; e.g. the label, a space, the
	 * date, a space, the time, a newline, then the backup string.
	 */
	private void updateSyncStatusString(){
		String sync = null;
		boolean showArchived = mPrefs.getBoolean("show_archived_trips", false);
		if (!showArchived) {
			long lastSync = ConfigurationManager.lastSyncedDateTime.get();
			if (lastSync != Integer.MIN_VALUE) {
				sync = getString(R.string.lastUpdated);
				DateTime last = new DateTime(lastSync);
				sync += (" " + last.getDate(true) + " " + last.getThisTimeOfDay(true) + "\n" + getString(R.string.trips_backup));
			} 
		}
		myTripsView.setSyncStatus(sync);
	}

	/**
	 * UI work is posted with runOnUiThread because the callback is not assumed to arrive on the UI
	 * thread; the result is always true.
	 */
	@Override
	public boolean callbackAction(Object object, String s)
	{
		Debug.debugWrite("TTA:: callbackAction > updating trip list");
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateViews();
				rotateAnimation.setRepeatCount(0);
				updateSyncStatusString();
			}
		});
		return true;
	}

	private void setupTools()
	{

	}
	@Override
	protected void updateViews()
	{
		myTripsView.refreshTripList();
	}
	
	@Override
	public void leftClicked(View sender)
	{
		// Id 26 is built in onCreateDialog as the sort dialog.
		showDialog(26);
        tracker.send(new HitBuilders.EventBuilder().setLabel("Trip Sort Dialog").build());
	}
	
	@Override
	public void rightClicked(View sender)
	{
		startSyncingTrips(true);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		myTripsView.onPause();
	}
	
	@Override	
	public void onResume()
	{
		super.onResume();
		myTripsView.onResume();
		// Re-evaluated on each resume so the button reflects a sync that started or ended while
		// the screen was hidden.
		setSyncControlVisibility();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		  // Request 24 with result 2 carries edited trip fields in its extras; with no extras
		  // nothing happens.
		  case 24:
		    if (resultCode == 2)
		    {
		      if (data.getExtras() != null) {
    		      int tripId = data.getExtras().getInt("extra_trip_id");
    		      Trip trip;
    		      // The trip being recorded is taken from the application object rather than the
    		      // database so the edits land on the in-memory trip still in use.
    		      if(tripId==ConfigurationManager.currentlyRecordingTripId.get()){
    		        trip=getCabelasApplication().getRecordingTrip();
    		      }else{
    		        trip = ((SQLiteTripManager) TripManager.getInstance()).retrieveTrip(null, tripId, true, false);
    		      }
    		      
    		      trip.setName(data.getExtras().getString("extra_name"),true);
    		      trip.setDescription(data.getExtras().getString("extra_description"), true);
    		      trip.setSummary(data.getExtras().getString("extra_summary"), true);
    		      trip.setTrailHead(data.getExtras().getString("extra_directions_to_trail_head"), true);

    		      // save
                  ((SQLiteTripManager) TripManager.getInstance()).updateTrip(trip, true);
                  ((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(trip.getId(), trip.getRevisionNumber());
                  
                  // The local save happens either way; a sync follows only for a logged-in user.
                  if(getLoginManager().isUserLoggedIn()) {
                    startSyncingTrips(false);
                  }

                  myTripsView.refreshTripList();
		      }
		    }
		    
		    break;
			// Request 30 with result 2 deletes the trip the list marks as current, loaded before
			// anything is detached from it.
			case 30:
			{
			
					if (resultCode == 2)
					{
						final int tripId = myTripsView.currentTripId;
						final Trip trip =((SQLiteTripManager) TripManager.getInstance()).retrieveTrip(null, tripId, false, false);
						// A deleted guide trip is reset; otherwise a deleted recording trip is
						// closed and its stored id and pause flag are cleared so recording state
						// no longer points at it.
						if (getCabelasApplication().guideTrip() != null 
								&& getCabelasApplication().guideTrip().getId() == tripId) {
							getCabelasApplication().resetGuideTrip();
						}
						else if (getCabelasApplication().tripActive()) {
							if (tripId == getCabelasApplication().getRecordingTrip().getId()) {
								getCabelasApplication().closeTrip();
								ConfigurationManager.currentlyRecordingTripId.set(-1);
								ConfigurationManager.currentlyRecordingTripPaused.set(false);
							}
						}
						
						// A server id of -1 means the trip has no server copy, so the row is
						// deleted outright; otherwise it is flagged for deletion and saved with
						// its revision so a sync can carry the delete to the server.
						if (((SQLiteTripManager) TripManager.getInstance()).getTripServerIdByLocalId(tripId) == -1) {
							showProgressDialog(R.string.loading);
							Thread t = new Thread(){
								public void run() {
									// Media files of the trip's points are removed only when the
									// setting asks for it, off the UI thread.
									if (ConfigurationManager.deleteMediaOnTripDelete.get()) {
										for (int i=0; i<trip.getPoints().size(); i++) {
											PointOfInterest pnt = (PointOfInterest)trip.getPoints().elementAt(i);
											if (pnt.getMedia() != null) {
												MediaManager.deleteMediaData(ToolTripsActivity.this, pnt.getMedia());
											}
										}
									}
									((SQLiteTripManager) TripManager.getInstance()).deleteTrip(tripId);
									// Refreshing the list and dismissing the progress dialog touch
									// views, so they go back to the UI thread.
									runOnUiThread(new Runnable() {
										public void run() {
											myTripsView.refreshTripList();
											dismissProgressDialog();
										}
									});
								}
							};
							t.start();
						} else {
							showProgressDialog(R.string.loading);
							Thread t = new Thread() {
								public void run() {
									if (ConfigurationManager.deleteMediaOnTripDelete.get()) {
										for (int i=0; i<trip.getPoints().size(); i++) {
											PointOfInterest pnt = (PointOfInterest)trip.getPoints().elementAt(i);
											if (pnt.getMedia() != null) {
												MediaManager.deleteMediaData(ToolTripsActivity.this, pnt.getMedia());
											}
										}
									}
									trip.setToDelete(true);
							        ((SQLiteTripManager) TripManager.getInstance()).updateTrip(trip, true);
									((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(trip.getId(), trip.getRevisionNumber());
									runOnUiThread(new Runnable() {
										public void run() {
										    // As with edits, only a logged-in user triggers a sync
										    // of the pending delete.
										    if(getLoginManager().isUserLoggedIn()) {
										      startSyncingTrips(false);
										    }
											myTripsView.refreshTripList();
											dismissProgressDialog();
										}
									});
								}
							};
							t.start();
						}
					}
			}
			break;
			// Other request codes go to the base activity.
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void tripSyncStarted() {
		// The count is reset because stopping the spin leaves it at 0.
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rightButton.startAnimation(rotateAnimation);
	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog result;
		switch (id)
		{
		 	case 26:
		 		result = new DialogTripSort(this, new DialogInterface.OnClickListener() {
		 			public void onClick(DialogInterface dialog, int which) {
		 				switch (which)
		 				{
		 					case DialogInterface.BUTTON_POSITIVE:
		 						// Defaults are field 1 and descending; only 0 maps to "name", so
		 						// any other stored value sorts by "timestamp".
		 						int sortField = mPrefs.getInt("trip_sort_field", 1);
		 						boolean asc = mPrefs.getBoolean("trip_sort_asc", false);
		 						
		 						myTripsView.setSortField(sortField == 0 ? "name" : "timestamp");
		 						myTripsView.setSortAsc(asc);
		 						myTripsView.refreshTripListSort();
		 						break;
		 					// Cancel leaves the current sort unchanged.
		 					case DialogInterface.BUTTON_NEGATIVE:
		 						break;
		 				}
		 			}
		 		});
		 		break;
			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}
}
