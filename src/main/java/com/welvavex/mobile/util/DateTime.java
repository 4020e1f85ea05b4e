package com.welvavex.mobile.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/** A point in time (ms since 1970), shown and split into days in the device's time zone. */
public class DateTime {
	private final long millis;

	public DateTime(long millis) {
		this.millis = millis;
	}

	/** The current time, on the same scale as trip and point timestamps. */
	public static long getCurrentTimeInLocalTimeZone() {
		return System.currentTimeMillis();
	}

	/** The last millisecond of this time's local day. */
	public long getEndOfDay() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return c.getTimeInMillis();
	}

	/** The date in the locale's medium form, e.g. "Dec 18, 2026". */
	public String getDateOnlyString() {
		return getDate(false);
	}

	/** The date in the short (e.g. "12/18/26") or medium form. */
	public String getDate(boolean shortForm) {
		return DateFormat.getDateInstance(shortForm ? DateFormat.SHORT : DateFormat.MEDIUM).format(new Date(millis));
	}

	/** The time of day of this time, with or without seconds. */
	public String getThisTimeOfDay(boolean withSeconds) {
		return timeOfDay(millis, withSeconds);
	}

	/** The current time of day, with or without seconds. */
	public static String getTimeOfDay(boolean withSeconds) {
		return timeOfDay(System.currentTimeMillis(), withSeconds);
	}

	private static String timeOfDay(long ms, boolean withSeconds) {
		return DateFormat.getTimeInstance(withSeconds ? DateFormat.MEDIUM : DateFormat.SHORT).format(new Date(ms));
	}
}
