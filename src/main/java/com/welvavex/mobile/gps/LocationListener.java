package com.welvavex.mobile.gps;

/**
 * Receives fixes and status changes from the active LocationManager, on the main thread.
 */
public interface LocationListener {

	/** A new fix; null or GpsFixData.BAD_FIX when the fix is not usable. */
	void positionChanged(GpsFixData position);

	/** status 1 = GPS operational, 0 = not. */
	void gpsStatusChange(int status, long nextAvailability);
}
