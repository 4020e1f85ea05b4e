package com.elsato.AstroLib;

import java.util.Calendar;

/**
 * A calendar date (Gregorian) as a Julian date.
 */
public class AstroDate {
	private final int year, month, day;

	public AstroDate(Calendar cal) {
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH) + 1;
		day = cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * @return The Julian date at 0h UT of the calendar's year, month and day (ends in .5); the time of day is ignored.
	 */
	public double jd() {
		int y = year, m = month;
		if (m <= 2) {
			y--;
			m += 12;
		}
		int a = y / 100;
		int b = 2 - a + a / 4;
		return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + day + b - 1524.5;
	}
}
