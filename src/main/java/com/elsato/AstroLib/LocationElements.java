package com.elsato.AstroLib;

/**
 * Heliocentric latitude and longitude (radians) and radius vector (AU) of a body.
 */
public class LocationElements {
	double latitude;
	double longitude;
	double radius;

	public void set(double latitude, double longitude, double radius) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getRadius() {
		return radius;
	}
}
