package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.database.Cursor;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A POI overlay that, in log-search mode, shows the points of the user's other stored trips
 * whose subtypes the app's filter includes; the given trip ids are left out.
 */
public class MapOverlayLogSearch extends MapOverlayPOI {

	private int[] tripIdsToExclude;
	private List<PointOfInterest> logs;

	public MapOverlayLogSearch(Context context, Trip trip, boolean isGuideTrip) {
		super(context, trip, isGuideTrip);
	}

	public MapOverlayLogSearch(Context context, int[] tripIds) {
		super(context, null, false);
		logSearchEnabled = true;
		tripIdsToExclude = tripIds;
	}

	public void setTripIdsToExclude(int[] tripIds) {
		tripIdsToExclude = tripIds;
	}

	/** Drops the loaded logs; they are loaded again at the next draw. */
	public void resetLogs() {
		logs = null;
	}

	@Override
	protected List<PointOfInterest> getPois() {
		if (!logSearchEnabled)
			return super.getPois();
		if (logs == null)
			logs = loadLogs();
		return logs;
	}

	private List<PointOfInterest> loadLogs() {
		ArrayList<Integer> subtypes = setupOrUpdateLogSearchFiltersForAppSpecificPois();
		ArrayList<PointOfInterest> found = new ArrayList<PointOfInterest>();
		SQLiteTripManager tm = (SQLiteTripManager) TripManager.getInstance();
		Cursor c = tm.getFishingTrips((int) ConfigurationManager.userId.get(), "timestamp", false, false);
		try {
			while (c.moveToNext()) {
				int tripId = c.getInt(c.getColumnIndex("_id"));
				if (isExcluded(tripId))
					continue;
				for (PointOfInterest poi : tm.getPOIsInTrip(tripId))
					if (subtypes.contains(poi.getSubType()))
						found.add(poi);
			}
		} finally {
			c.close();
		}
		return found;
	}

	private boolean isExcluded(int tripId) {
		if (tripIdsToExclude != null)
			for (int id : tripIdsToExclude)
				if (id == tripId)
					return true;
		return false;
	}
}
