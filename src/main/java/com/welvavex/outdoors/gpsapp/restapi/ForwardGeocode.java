/*
 * Sends the search text as the q query parameter of a GET, then converts the returned JSON array
 * into Location objects. results stays null until call() completes.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.mapping.Location;

import org.json.JSONArray;

import java.net.URLEncoder;
import java.util.Vector;

/** The places whose name contains the given text. */
public class ForwardGeocode extends RestAPIMethod {
	private final String placeName;
	private Vector<Location> results;

	public ForwardGeocode(RestAPISuccessFailureListener listener, String placeName) {
		super(listener);
		this.placeName = placeName;
	}

	@Override
	protected void call() throws Exception {
		// URLEncoder encodes the text for the query string, so "Lake Erie" is sent as "Lake+Erie".
		results = Location.fromJSON((JSONArray) request("GET", "/api/geocode/forward?q=" + URLEncoder.encode(placeName, "UTF-8"), null));
	}

	public Vector<Location> getResults() {
		return results;
	}
}
