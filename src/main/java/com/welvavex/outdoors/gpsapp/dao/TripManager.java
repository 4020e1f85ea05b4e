package com.welvavex.outdoors.gpsapp.dao;

/** The store of trips; the instance is the last one constructed. */
public abstract class TripManager {
	private static TripManager instance;

	protected TripManager() {
		instance = this;
	}

	public static TripManager getInstance() {
		return instance;
	}

	/** Stores the trip with its points, media and tracks (a new trip gets its id). */
	public abstract void saveTrip(Trip trip);

	/** The trip with its points and tracks, or null. */
	public abstract Trip getFullTrip(int tripId);

	/** Removes a stored point (Trip.deletePoi). */
	protected abstract void deletePoiFromStorage(PointOfInterest poi);

	/** Removes a stored track and its positions (Trip.deleteTrack). */
	protected abstract void deleteTrackFromStorage(Track track);
}
