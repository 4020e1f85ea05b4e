package com.elsato.AstroLib;

import java.util.Calendar;

/**
 * Time zone helpers.
 */
public class TimeOps {
	/**
	 * @return The standard-time offset of the calendar's zone from UT in days (negative west of Greenwich, so
	 * UTC-7 gives -7/24); daylight saving time is not included.
	 */
	public static double getTotalOffset(Calendar cal) {
		return cal.getTimeZone().getRawOffset() / 86400000.0;
	}
}
