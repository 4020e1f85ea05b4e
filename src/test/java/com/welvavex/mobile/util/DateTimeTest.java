package com.welvavex.mobile.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.ZonedDateTime;
import java.util.TimeZone;

/** End of the local day (the fish trip rolls over after it). */
@RunWith(RobolectricTestRunner.class)
public class DateTimeTest {
	private TimeZone zone;

	@Before
	public void newYork() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@After
	public void restore() {
		TimeZone.setDefault(zone);
	}

	private static long at(String iso) {
		return ZonedDateTime.parse(iso).toInstant().toEpochMilli();
	}

	@Test
	public void endOfLocalDayAcrossDaylightSaving() {
		// 8 March 2026: clocks go forward at 2:00, the day ends at 23:59:59.999 EDT (-4), not EST
		long end = at("2026-03-08T23:59:59.999-04:00");
		assertEquals(end, new DateTime(at("2026-03-08T00:30-05:00")).getEndOfDay());
		assertEquals(end, new DateTime(end).getEndOfDay());
		assertEquals(end + 24 * 3600000L, new DateTime(end + 1).getEndOfDay());
	}
}
