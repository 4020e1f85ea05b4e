/*
 * Sends a position as lat and lon query parameters of a GET and converts the returned JSON array
 * into Location objects. results stays null until call() completes.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.mapping.Location;

import org.json.JSONArray;

import java.util.Vector;

/** The places nearest to a position, nearest first. */
public class ReverseGeocode extends RestAPIMethod {
	private final double lat;
	private final double lon;
	private Vector<Location> results;

	public ReverseGeocode(RestAPISuccessFailureListener listener, double lat, double lon) {
		super(listener);
		this.lat = lat;
		this.lon = lon;
	}

	@Override
	protected void call() throws Exception {
		// Doubles are joined with their default Java text form, so 45.5 and -122.25 give
		// "lat=45.5&lon=-122.25", while a value as small as 0.0001 is written as "1.0E-4".
		results = Location.fromJSON((JSONArray) request("GET", "/api/geocode/reverse?lat=" + lat + "&lon=" + lon, null));
	}

	public Vector<Location> getResults() {
		return results;
	}
}
