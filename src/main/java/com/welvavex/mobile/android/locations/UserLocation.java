package com.welvavex.mobile.android.locations;

/** A place the user saved; id 0 is the built-in "current location" (the GPS position). */
public class UserLocation {
	private final long id;
	private final String name;
	private final double latitude;
	private final double longitude;
	private final String timeZoneName;

	public UserLocation(long id, String name, double latitude, double longitude, String timeZoneName) {
		this.id = id;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.timeZoneName = timeZoneName;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isCurrentLocation() {
		return id == 0;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** A java.util.TimeZone id; null for the current location. */
	public String getTimeZoneName() {
		return timeZoneName;
	}
}
