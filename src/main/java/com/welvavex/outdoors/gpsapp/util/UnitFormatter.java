package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.config.ConfigurationManager;

import java.util.Locale;

/** Units and values in the unit system of ConfigurationManager.unitSystem (0 imperial, 1 metric). */
public class UnitFormatter {
	private final boolean metric;

	public UnitFormatter() {
		metric = ConfigurationManager.unitSystem.get() == 1;
	}

	public String getShortLengthUnits() {
		return metric ? "m" : "ft";
	}

	public String getLongLengthUnits() {
		return metric ? "km" : "mi";
	}

	public String getSpeedUnits() {
		return metric ? "km/h" : "mph";
	}

	public String getWeightUnits() {
		return metric ? "kg" : "lb";
	}

	/** metres to feet or metres */
	public double toShortLength(double metres) {
		return metric ? metres : metres / 0.3048;
	}

	/** metres to miles or kilometres */
	public double toLongLength(double metres) {
		return metric ? metres / 1000 : metres / 1609.344;
	}

	/** m/s to mph or km/h */
	public double toSpeed(double metresPerSecond) {
		return metric ? metresPerSecond * 3.6 : metresPerSecond * 3600 / 1609.344;
	}

	/** e.g. "12.3 mph" */
	public String getSpeedValue(double metresPerSecond) {
		return String.format(Locale.US, "%.1f %s", toSpeed(metresPerSecond), getSpeedUnits());
	}

	/** e.g. "328 ft" */
	public String getLengthValue(double metres) {
		return String.format(Locale.US, "%.0f %s", toShortLength(metres), getShortLengthUnits());
	}

	/** e.g. "1.24 mi" */
	public String getDistanceValue(double metres) {
		return String.format(Locale.US, "%.2f %s", toLongLength(metres), getLongLengthUnits());
	}

	/** Celsius in, e.g. "72°F" or "22°C" */
	public String getTemperatureString(double celsius) {
		return metric ? Math.round(celsius) + "°C" : Math.round(celsius * 9 / 5 + 32) + "°F";
	}
}
