package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.gps.GpsFixData;

/** A point of a track; it may carry no fix (hasPositionData false). */
public class GpsPosition {
	private final GpsFixData fix;
	private final long time;

	public GpsPosition(GpsFixData fix) {
		this.fix = fix;
		this.time = fix.getTime();
	}

	/** A point with the given fix (or null) and time; used when loading. */
	public GpsPosition(GpsFixData fix, long time) {
		this.fix = fix;
		this.time = time;
	}

	public boolean hasPositionData() {
		return fix != null;
	}

	public GpsFixData getGpsFixData() {
		return fix;
	}

	/** ms since 1970 */
	public long getTime() {
		return time;
	}
}
