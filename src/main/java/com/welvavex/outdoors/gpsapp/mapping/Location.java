/*
 * Turns one JSON place object, or a JSON array of them, into immutable name, region and coordinate
 * values, and builds a "locality, region" label for display.
 */
package com.welvavex.outdoors.gpsapp.mapping;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Vector;

/** A named place from the server's gazetteer (geocoding, place of a weather report). */
public class Location {
	private final String locality;
	private final String region;
	private final double latitude;
	private final double longitude;

	public Location(JSONObject place) {
		// optString gives "" for a missing name and optDouble gives NaN for a missing coordinate,
		// so a partial place is built without throwing.
		locality = place.optString("name");
		region = place.optString("region", "");
		latitude = place.optDouble("lat");
		longitude = place.optDouble("lon");
	}

	/** The places of a server answer. */
	public static Vector<Location> fromJSON(JSONArray places) {
		Vector<Location> v = new Vector<Location>();
		for (int i = 0; i < places.length(); i++)
			v.add(new Location(places.optJSONObject(i)));
		return v;
	}

	public String getLocality() {
		return locality;
	}

	public String getDisplayString() {
		// Example: locality "Springfield" with region "IL" gives "Springfield, IL", and an empty
		// region gives just "Springfield".
		return region.length() == 0 ? locality : locality + ", " + region;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
