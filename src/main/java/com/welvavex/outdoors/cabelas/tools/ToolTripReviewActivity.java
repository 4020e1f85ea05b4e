/*
 * Previews one trip, given by the "tripId" intent extra, and lets the user either follow it as a
 * guide or continue recording it. setupTrip, also run by updateCurrentlyViewedTrip, reuses the
 * trip being recorded when the ids match and otherwise loads the full trip from TripManager. It
 * then recomputes isGuideTrip and isActiveTrip, and those flags drive the visibility of buttons
 * and tabs. The left button makes the trip the guide trip. The right button, or confirming dialog
 * 41 when the trip is already the guide, installs an ActivityRecorder and makes it the recording
 * trip; every one of these paths opens the map activity and finishes.
 */
package com.welvavex.outdoors.cabelas.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

public class ToolTripReviewActivity extends ToolActiveTripActivity {
	/**
	 * -1 means no id, and setupTrip then leaves trip unchanged.
	 */
	private int tripId = -1;

	protected boolean isGuideTrip = false;
	private boolean isActiveTrip = false;

	@Override
	protected String getViewTitle() {
		return getString(R.string.trip_preview);
	}

	@Override
	protected String getToolName() {
		return null;
	}

	@Override
	protected void setupTrip() {
		if (tripId != -1) {
			if (getCabelasApplication().tripActive() &&
					getCabelasApplication().getRecordingTrip() != null &&
					getCabelasApplication().getRecordingTrip().getId() == tripId) {
				// just store trip to trip attribute since it is actively being recorded
				this.trip = getCabelasApplication().getRecordingTrip();
			} else {
				// get the trip specified by tripId
				this.trip = TripManager.getInstance().getFullTrip(tripId);
			}
		}
		isGuideTrip = (getCabelasApplication().guideTrip() != null &&
					getCabelasApplication().guideTrip().getId() == tripId);
		isActiveTrip = (getCabelasApplication().tripActive() &&
								tripId == getCabelasApplication().getRecordingTrip().getId());
	}

	@Override
	protected void updateCurrentlyViewedTrip() {
		setupTrip();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so tripId already holds the real value if the base class
		// runs overridden hooks such as setupTrip during creation; a missing key gives 0 from the
		// Bundle.
		tripId = getIntent().getExtras().getInt("tripId");
		super.onCreate(savedInstanceState);

		// set forced trip syncing
		forceSyncingUponTripChanged = true;
	}
	
	@Override
	protected void setupToolbar() {
		super.setupToolbar();
		// The fish app keeps the base class icons.
		if (!isFishApp()) {
			leftButton.setImageResource(R.drawable.icon_guide);
			rightButton.setImageResource(R.drawable.icon_continue);
		}
	}

	@Override
	protected void setupTypeTabs() {
		// Both buttons are hidden when no trip loaded, when the trip is already recording, or in
		// the fish app.
		if (trip == null || isActiveTrip || isFishApp()) {
			rightButton.setVisibility(View.INVISIBLE);
			leftButton.setVisibility(View.INVISIBLE);
		} else {
			rightButton.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.VISIBLE);
		}

		// enable tabs if the trip has been loaded
		if (trip == null || isActiveTrip) {
			findViewById(R.id.view_type).setVisibility(View.GONE);
		} else {
			findViewById(R.id.view_type).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void updateViews() {
		super.updateViews();
		
		// Also hides the guide button when this trip is already the guide trip.
		if (isGuideTrip || isActiveTrip || isFishApp()) {
			leftButton.setVisibility(View.INVISIBLE);
		} else {
			leftButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void leftClicked(View sender) {
		getCabelasApplication().setGuideTrip(trip);
		isGuideTrip = true;
		Intent intent = new Intent(this, getCabelasApplication().getMapActivityClass());
		startActivity(intent);
		finish();
	}

	@Override
	public void rightClicked(View sender) {
		// Continuing the current guide trip first asks for confirmation; the answer arrives in
		// onActivityResult as request 41.
		if (isGuideTrip) {
			showAlertDialog(41,
					R.string.title_confirm_continue_current_guide_trip,
					R.string.action_confirm_contine_current_guide_trip,
					R.string.yes, R.string.no);
		} else {
			// if trip is active close it properly
			if (getCabelasApplication().tripActive() &&
					getCabelasApplication().getRecordingTrip() != null) {
				// Closes the current recording before this trip replaces it as the recording trip.
				closeActiveTrip();
			}
			ActivityRecorder activityRecorder = new ActivityRecorder(
													trip.getActivity(), trip, ToolTripReviewActivity.this);
			getCabelasApplication().setActivityRecorder(activityRecorder);
			ConfigurationManager.currentlyRecordingTripId.set(trip.getId());
			getCabelasApplication().setRecordingTrip(trip);
			isActiveTrip = true;
			Intent intent = new Intent(this, getCabelasApplication().getMapActivityClass());
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected boolean showGotoPoints() {
		// Goto points are shown only while the trip is guiding or recording.
		return (isGuideTrip || isActiveTrip);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case 41:
			// confirmed switching from the guide trip to continuing this trip
			if (resultCode == 2) {
				// Same start steps as rightClicked, but the guide trip is cleared first and no
				// active trip is closed.
				getCabelasApplication().setGuideTrip(null);
				isGuideTrip = false;
				ActivityRecorder activityRecorder = new ActivityRecorder(
						trip.getActivity(), trip, ToolTripReviewActivity.this);
				getCabelasApplication().setActivityRecorder(activityRecorder);
				ConfigurationManager.currentlyRecordingTripId.set(trip.getId());
				getCabelasApplication().setRecordingTrip(trip);
				isActiveTrip = true;
				Intent intent = new Intent(this, getCabelasApplication().getMapActivityClass());
				startActivity(intent);
				finish();
			}
			break;
		}
		// Runs for every request code, including 41.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
