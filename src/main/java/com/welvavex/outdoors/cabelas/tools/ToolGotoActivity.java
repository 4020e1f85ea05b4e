/*
 * Extends the go-to-point dialog with a Cabela's title font and a blood trail section. After the
 * base class fills in the trip details, the trip's points of type 2 are gathered. A single blood
 * trail entry that lists each of those points is added only when at least one exists. The tracks
 * item of the base class is suppressed.
 */
package com.welvavex.outdoors.cabelas.tools;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.android.dialogs.DialogGotoPoint;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.cabelas.CabelasApplication;
import com.welvavex.outdoors.cabelas.R;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Vector;

public class ToolGotoActivity extends DialogGotoPoint {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView titleView = (TextView)findViewById(R.id.header_view);
		titleView.setTypeface(((CabelasApplication)getOutdoorsApplication()).getTitleFont());
	}
	
	
	@Override
	protected void updateDetails(Trip trip, boolean proximityLocation) {
		super.updateDetails(trip, proximityLocation);
		
		Vector<PointOfInterest> pois = trip.getPoints();
		// The full point count is used as the starting capacity, since the filtered list can never
		// be larger.
		Vector<PointOfInterest> bloodTrailPois = new Vector<PointOfInterest>(pois.size());
		
		for (PointOfInterest poi : pois) {
			if (poi.getType() == 2) { // 2 is blood trail
				bloodTrailPois.add(poi);
			}
		}
		
		if (bloodTrailPois.size() > 0) {
			updateBloodTrailDetails(bloodTrailPois);
		}
	}
	
	
	@Override
	protected void setupTracksItem(AdvancedVector tracks) {
		// do nothing; no tracks item is shown
	}
	
	
	
	private void updateBloodTrailDetails(Vector<PointOfInterest> targetBloodTrails) {
		// All blood trail points go under one detail heading, each one added as a waypoint detail
		// inside that entry's content area.
		ViewGroup bloodTrailEntry = addDetailEntry(getString(R.string.blood_trail));
		LinearLayout bloodTrailContentArea = (LinearLayout)bloodTrailEntry.findViewById(R.id.entry_content);
		for (PointOfInterest bt : targetBloodTrails) {
			waypointDetail(bloodTrailContentArea, bt);
		}
	}
}
