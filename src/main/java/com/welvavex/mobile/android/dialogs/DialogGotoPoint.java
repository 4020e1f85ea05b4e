/*
 * Lists go-to destinations for the user to pick. On creation it reads the last fast fix, then adds
 * sections for the recording trip and, when it is a different object, the guide trip. Each trip
 * contributes its points, nearest first when a fix exists, and the first and last positions of its
 * tracks. Every row is a TextView whose click listener calls choose, which packs the name,
 * coordinates, type and point id into the result intent with code 2 and finishes. The field here
 * is shared by onCreate and the sort comparator.
 */
package com.welvavex.mobile.android.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Go-to screen: lists the points of the recording and the guide trip and the start and end of
 * their tracks. Choosing one returns it as result 2 (extra_name, extra_lat, extra_long,
 * extra_type "POI" or "TRACK_POINT", extra_poi_id) and finishes.
 */
public class DialogGotoPoint extends DialogActivity {

	/** Last good fix when the screen opened, or null. */
	private GpsFixData here;

	@Override
	protected String getViewTitle() {
		return getString(R.string.action_goto);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_goto_point;
	}

	@Override
	protected void setupButtons() {
		findViewById(R.id.dialog_left_button).setVisibility(View.GONE);
		setRightText(R.string.cancel);
	}

	@Override
	protected void positiveButtonClicked() {
		// No confirm button: tapping a row chooses the point.
	}

	protected OutdoorsApplication getOutdoorsApplication() {
		return (OutdoorsApplication) getApplication();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here; distance() dereferences it, so sorting is only requested when it is
		// non-null.
		here = LocationManager.getActiveLocationManager().getFastFixPosition();
		Trip recording = getOutdoorsApplication().getRecordingTrip();
		Trip guide = getOutdoorsApplication().guideTrip();
		if (recording != null)
			updateDetails(recording, here != null);
		// The identity check keeps a trip that is both recording and guide from being listed
		// twice.
		if (guide != null && guide != recording)
			updateDetails(guide, here != null);
		// With neither trip, only the empty message is shown and no sections are added.
		if (recording == null && guide == null)
			((TextView) findViewById(R.id.goto_empty)).setText(R.string.dlg_goto_none);
	}

	/**
	 * Adds a section with the trip's points (blood trail points excluded), nearest first when
	 * proximityLocation is set, and the tracks item.
	 */
	protected void updateDetails(Trip trip, boolean proximityLocation) {
		List<PointOfInterest> pois = new ArrayList<PointOfInterest>();
		// Every element of getPoints is cast to PointOfInterest, so any other element type would
		// throw ClassCastException.
		for (Object o : trip.getPoints()) {
			if (((PointOfInterest) o).getType() != 2)
				pois.add((PointOfInterest) o);
		}
		if (proximityLocation) {
			// Each comparison recomputes both distances from here. With no fix, no sort happens
			// and the list keeps the trip's own order.
			Collections.sort(pois, new Comparator<PointOfInterest>() {
				public int compare(PointOfInterest a, PointOfInterest b) {
					return Double.compare(distance(a), distance(b));
				}
			});
		}
		// A trip with no eligible points gets no waypoint section, but its tracks are still added
		// below.
		if (!pois.isEmpty()) {
			ViewGroup entry = addDetailEntry(getString(R.string.waypoints) + ": " + trip.getName());
			LinearLayout content = (LinearLayout) entry.findViewById(R.id.entry_content);
			for (PointOfInterest poi : pois)
				waypointDetail(content, poi);
		}
		setupTracksItem(trip.getTracks());
	}

	private double distance(PointOfInterest poi) {
		return here.distanceTo(new GeodeticCoordinate(poi.getLatitude(), poi.getLongitude()));
	}

	/**
	 * Adds a section with the start and end of every track that has positions.
	 */
	protected void setupTracksItem(AdvancedVector tracks) {
		// The section is created on the first track with positions, so a trip whose tracks are all
		// empty adds no tracks header. Each trip passed to updateDetails can add its own tracks
		// section.
		LinearLayout content = null;
		for (Object o : tracks) {
			Track track = (Track) o;
			if (track.getPositions().size() == 0)
				continue;
			if (content == null)
				content = (LinearLayout) addDetailEntry(getString(R.string.dlg_tracks)).findViewById(R.id.entry_content);
			// Unnamed tracks fall back to the generic tracks label, giving rows such as "Tracks:
			// Start".
			String name = track.getName() != null ? track.getName() : getString(R.string.dlg_tracks);
			trackPointDetail(content, name + ": " + getString(R.string.start), (GpsPosition) track.getPositions().firstElement());
			trackPointDetail(content, name + ": " + getString(R.string.stop), (GpsPosition) track.getPositions().lastElement());
		}
	}

	private void trackPointDetail(LinearLayout content, final String label, GpsPosition pos) {
		// A position without fix data adds no row, so a track may show only its start or only its
		// end.
		if (!pos.hasPositionData())
			return;
		final GpsFixData fix = pos.getGpsFixData();
		addRow(content, label, new View.OnClickListener() {
			public void onClick(View v) {
				// Track points are sent with id -1; receivers tell them apart from stored points
				// by extra_type.
				choose(label, -1, fix.getLatitude(), fix.getLongitude(), "TRACK_POINT");
			}
		});
	}

	protected ViewGroup addDetailEntry(String title) {
		// With attachToRoot false, the inflated view gets the container's layout params but is not
		// added, so the addView below adds it exactly once.
		ViewGroup entry = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_goto_entry,
				(ViewGroup) findViewById(R.id.goto_details), false);
		((TextView) entry.findViewById(R.id.goto_entry_title)).setText(title);
		((ViewGroup) findViewById(R.id.goto_details)).addView(entry);
		return entry;
	}

	protected View waypointDetail(LinearLayout entryContent, final PointOfInterest poi) {
		return addRow(entryContent, poi.getName() + "\n" + poi.formatLocationWithCurrentLocationFormat(),
				new View.OnClickListener() {
					public void onClick(View v) {
						choose(poi.getName(), poi.getId(), poi.getLatitude(), poi.getLongitude(), "POI");
					}
				});
	}

	private View addRow(LinearLayout content, String text, View.OnClickListener listener) {
		TextView row = new TextView(this);
		row.setText(text);
		// Padding is in raw pixels, not scaled by density.
		row.setPadding(16, 12, 16, 12);
		row.setOnClickListener(listener);
		content.addView(row);
		return row;
	}

	private void choose(String name, int poiId, double lat, double lon, String type) {
		Intent data = new Intent();
		data.putExtra("extra_name", name);
		data.putExtra("extra_poi_id", poiId);
		data.putExtra("extra_lat", lat);
		data.putExtra("extra_long", lon);
		data.putExtra("extra_type", type);
		// Result code 2 is used rather than RESULT_OK, so callers must check for 2.
		setResult(2, data);
		finish();
	}
}
