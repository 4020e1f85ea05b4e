/*
 * Keeps one process-wide active manager and a static listener list shared by every subclass.
 * Subclasses report through firePositionChanged and fireStatusChange. A usable fix is first stored
 * as the active manager's lastFix and then passed to a snapshot of the listeners.
 */
package com.welvavex.mobile.gps;

import java.util.ArrayList;

/**
 * The process-wide source of GPS fixes. The active manager delivers each fix to the static
 * listeners.
 */
public abstract class LocationManager {

	private static LocationManager activeManager;
	/**
	 * Guarded by the class lock; addListener skips a listener that is already present, so each one
	 * is notified at most once per event.
	 */
	private static final ArrayList<LocationListener> listeners = new ArrayList<LocationListener>();

	protected GpsFixData lastFix;

	public static LocationManager getActiveLocationManager() {
		return activeManager;
	}

	public static void setActiveLocationManager(LocationManager manager) {
		activeManager = manager;
	}

	public static synchronized void addListener(LocationListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public static synchronized void removeListener(LocationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * A copied array lets a listener add or remove listeners while being notified without
	 * disturbing the loop.
	 */
	private static synchronized LocationListener[] currentListeners() {
		return listeners.toArray(new LocationListener[listeners.size()]);
	}

	/**
	 * lastFix is set on the active manager, whichever subclass fires, and only for a fix that is
	 * neither null nor BAD_FIX. Listeners still receive unusable fixes.
	 */
	protected static void firePositionChanged(GpsFixData fix) {
		if (activeManager != null && fix != null && fix != GpsFixData.BAD_FIX)
			activeManager.lastFix = fix;
		for (LocationListener l : currentListeners())
			l.positionChanged(fix);
	}

	protected static void fireStatusChange(int status, long next) {
		for (LocationListener l : currentListeners())
			l.gpsStatusChange(status, next);
	}

	/** The last good fix, or null when there is none. */
	public GpsFixData getFastFixPosition() {
		return lastFix;
	}
}
