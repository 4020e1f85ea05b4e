package com.welvavex.outdoors.gpsapp.weather;

import org.json.JSONObject;

import java.util.Calendar;

/** One forecast day: date "yyyy-MM-dd", condition id, high and low in degrees C. */
public class WeatherForecast {
	private final JSONObject data;

	public WeatherForecast(JSONObject data) {
		this.data = data;
	}

	/** 0 = Sunday .. 6 = Saturday. */
	public int getDayOfWeekID() {
		String[] ymd = data.optString("date").split("-");
		Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
		return c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	public int getConditionID() {
		return data.optInt("condition");
	}

	public double getHigh() {
		return data.optDouble("high");
	}

	public double getLow() {
		return data.optDouble("low");
	}
}
