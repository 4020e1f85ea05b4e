/*
 * Fetches current weather, a forecast or a place for a position from the server's
 * /api/weather/<kind> path and hands the result to a listener on the calling thread. Each kind has
 * two entry points. One uses the active location manager's last good fix and reports error 2 when
 * there is none; the other takes a latitude and longitude. Both go through fetch, which keys a
 * shared cache by kind and exact coordinates. A repeat request for the same point is therefore
 * answered from memory until clearResults.
 */
package com.welvavex.outdoors.gpsapp.android;

import android.content.Context;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.outdoors.gpsapp.mapping.Location;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;
import com.welvavex.outdoors.gpsapp.weather.WeatherForecast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * Weather from the app's server for a position. Results are cached per kind and position until
 * clearResults(). The get* calls block (callers use worker threads); listeners run on that thread.
 * Error id 1 = download failed, 2 = no position known.
 */
public class AndroidWeatherManager {
	public interface CurrentWeatherListener {
		void updatedCurrent(CurrentWeather weather);

		void fetchCurrentFailed(int errorMessageId);
	}

	public interface ForecastWeatherListener {
		void updatedForecast(Vector forecast);

		void fetchForecastFailed(int errorMessageId);
	}

	public interface WeatherLocationListener {
		void updatedLocation(Location location);

		void fetchLocationFailed(int errorMessageId);
	}

	/**
	 * Maps "kind@lat,lon" to the parsed JSON answer. Every access is synchronized on the map
	 * itself.
	 */
	private final HashMap<String, Object> cache = new HashMap<String, Object>();
	/**
	 * Starts at construction time, so it reads as a time even before any download.
	 */
	private Date lastUpdated = new Date();

	public AndroidWeatherManager(Context context) {
	}

	public void getCurrentWeather(CurrentWeatherListener l) {
		GpsFixData fix = LocationManager.getActiveLocationManager().getFastFixPosition();
		if (fix == null)
			l.fetchCurrentFailed(2);
		else
			getCurrentWeather(l, fix.getLatitude(), fix.getLongitude());
	}

	public void getCurrentWeather(CurrentWeatherListener l, double lat, double lon) {
		Object o = fetch("current", lat, lon);
		// Null from a failed fetch and an answer of the wrong JSON shape both end as error 1.
		if (o instanceof JSONObject)
			l.updatedCurrent(new CurrentWeather((JSONObject) o));
		else
			l.fetchCurrentFailed(1);
	}

	public void getForecast(ForecastWeatherListener l) {
		GpsFixData fix = LocationManager.getActiveLocationManager().getFastFixPosition();
		if (fix == null)
			l.fetchForecastFailed(2);
		else
			getForecast(l, fix.getLatitude(), fix.getLongitude());
	}

	public void getForecast(ForecastWeatherListener l, double lat, double lon) {
		Object o = fetch("forecast", lat, lon);
		if (!(o instanceof JSONArray)) {
			l.fetchForecastFailed(1);
			return;
		}
		Vector<WeatherForecast> days = new Vector<WeatherForecast>();
		// One WeatherForecast per array element, kept in the server's order.
		for (int i = 0; i < ((JSONArray) o).length(); i++)
			days.add(new WeatherForecast(((JSONArray) o).optJSONObject(i)));
		l.updatedForecast(days);
	}

	public void getLocation(WeatherLocationListener l) {
		GpsFixData fix = LocationManager.getActiveLocationManager().getFastFixPosition();
		if (fix == null)
			l.fetchLocationFailed(2);
		else
			getLocation(l, fix.getLatitude(), fix.getLongitude());
	}

	public void getLocation(WeatherLocationListener l, double lat, double lon) {
		Object o = fetch("location", lat, lon);
		if (o instanceof JSONObject)
			l.updatedLocation(new Location((JSONObject) o));
		else
			l.fetchLocationFailed(1);
	}

	/** The cached answer for this kind and position, else the server's; null on failure. */
	private Object fetch(String kind, double lat, double lon) {
		String key = kind + "@" + lat + "," + lon;
		synchronized (cache) {
			if (cache.containsKey(key))
				return cache.get(key);
		}
		// The download runs outside the lock, so other threads can read the cache meanwhile. Two
		// threads asking for the same key at once may both download, and the later put replaces
		// the earlier.
		try {
			Object o = RestAPIMethod.request("GET", "/api/weather/" + kind + "?lat=" + lat + "&lon=" + lon, null);
			synchronized (cache) {
				cache.put(key, o);
				lastUpdated = new Date();
			}
			return o;
		} catch (Exception e) {
			Debug.debugWrite("AWM:: " + kind + " failed: " + e);
			return null;
		}
	}

	public void clearResults() {
		// Only the answers are dropped; lastUpdated keeps the time of the last download.
		synchronized (cache) {
			cache.clear();
		}
	}

	/** When the last answer came from the server. */
	public Date getLastUpdated() {
		return lastUpdated;
	}

	/** A temperature in degrees C as text in the user's units. */
	public String localizedTemperatureString(double celsius) {
		return new UnitFormatter().getTemperatureString(celsius);
	}
}
