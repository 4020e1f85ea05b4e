package com.elsato.AstroLib;

/**
 * The observer's place on the Earth; the time zone is folded into the Julian dates instead.
 */
public class ObsInfo {
	final Latitude latitude;
	final Longitude longitude;

	public ObsInfo(Latitude latitude, Longitude longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
