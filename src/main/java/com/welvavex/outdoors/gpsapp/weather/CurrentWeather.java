/*
 * Wraps a JSON object and reads each value from it on every call, without copying. Each value
 * getter pairs with an availability check based on the key being present.
 */
package com.welvavex.outdoors.gpsapp.weather;

import org.json.JSONObject;

/**
 * Current conditions as the server holds them: condition id (-1 unknown), temperatures in degrees C,
 * humidity in %, wind speed in m/s (-1 light wind), pressure in mmHg. A missing value is unavailable.
 */
public class CurrentWeather {
	private final JSONObject data;

	public CurrentWeather(JSONObject data) {
		this.data = data;
	}

	public int getConditionID() {
		// A missing condition yields -1, so isConditionIdAvailable is true only for values of 0 or
		// more.
		return data.optInt("condition", -1);
	}

	public boolean isConditionIdAvailable() {
		return getConditionID() >= 0;
	}

	public boolean isTemperatureAvailable() {
		// Only the key's presence is checked. optDouble in the getter returns NaN for a missing
		// key, so callers check availability first.
		return data.has("temperature");
	}

	public double getTemperature() {
		return data.optDouble("temperature");
	}

	public boolean isHeatIndexAvailable() {
		return data.has("heatIndex");
	}

	public double getHeatIndex() {
		return data.optDouble("heatIndex");
	}

	public boolean isHumidityAvailable() {
		return data.has("humidity");
	}

	public double getHumidity() {
		return data.optDouble("humidity");
	}

	public boolean isDewPointAvailable() {
		return data.has("dewPoint");
	}

	public double getDewPoint() {
		return data.optDouble("dewPoint");
	}

	public boolean isWindSpeedAvaible() {
		// A wind speed of -1 is present and counts as available here, so callers must handle it
		// separately.
		return data.has("windSpeed");
	}

	public double getWindSpeed() {
		return data.optDouble("windSpeed");
	}

	public String getWindDirection() {
		// Returns null, not an empty string, when the direction is missing.
		return data.optString("windDirection", null);
	}

	public boolean isWindChillAvailable() {
		return data.has("windChill");
	}

	public double getWindChill() {
		return data.optDouble("windChill");
	}

	public boolean isBarometricPressureAvailable() {
		return data.has("pressure");
	}

	public double getBarometricPressure() {
		return data.optDouble("pressure");
	}
}
