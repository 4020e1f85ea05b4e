package com.welvavex.mobile.geodetic;

/** A latitude/longitude box in degrees. */
public class GeoRegion {
	private final double north, east, south, west;

	public GeoRegion(double north, double east, double south, double west) {
		this.north = north;
		this.east = east;
		this.south = south;
		this.west = west;
	}

	public double getNorthBoundary() {
		return north;
	}

	public double getEastBoundary() {
		return east;
	}

	public double getSouthBoundary() {
		return south;
	}

	public double getWestBoundary() {
		return west;
	}

	/** True when the box has collapsed to a single point. */
	public boolean isAPoint() {
		return north == south && east == west;
	}
}
