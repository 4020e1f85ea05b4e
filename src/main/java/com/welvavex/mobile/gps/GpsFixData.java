package com.welvavex.mobile.gps;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;

/** A GPS fix: position plus speed, bearing, accuracy, time and a quality level. */
public class GpsFixData extends GeodeticCoordinate {
	/** Sentinel for "no valid fix"; compare by identity. */
	public static final GpsFixData BAD_FIX = new GpsFixData(0, 0);

	private float speed;
	private float bearing;
	private float accuracy;
	private long time;
	private int quality;

	public GpsFixData(double latitude, double longitude) {
		super(latitude, longitude);
	}

	/** m/s */
	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	/** degrees true */
	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	/** metres */
	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	/** ms since 1970 */
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/** 0 (none) .. 5 (best) */
	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}
}
