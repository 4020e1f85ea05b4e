package com.elsato.AstroLib;

import static org.junit.Assert.assertEquals;

import com.elsato.AstroLib.Vsop.Vsop;

import org.junit.Test;

import java.util.GregorianCalendar;

/** Planet positions and the lunar rules Moon & Sun rests on, against published figures. */
public class AstroLibTest {
	private static final double MINUTE = 1 / 1440.0;

	@Test
	public void vsopHeliocentricPositions() {
		// 1992-12-20 0h TD (JD 2448976.5), untruncated VSOP87B: Earth and Venus
		double t = (2448976.5 - 2451545.0) / 36525.0;
		LocationElements earth = new LocationElements();
		Vsop.calcAllLEs(earth, t, 3);
		assertEquals(88.4552, Math.toDegrees(earth.longitude), 5e-4);
		assertEquals(0.00108, Math.toDegrees(earth.latitude), 5e-4);
		assertEquals(0.983824, earth.radius, 5e-6);
		assertEquals(26.2124, Math.toDegrees(Vsop.calcLE(t, 2, 1)), 5e-4);
		assertEquals(-2.6201, Math.toDegrees(Vsop.calcLE(t, 2, 0)), 5e-4);
		assertEquals(0.724602, Vsop.calcLE(t, 2, 2), 5e-6);
		// planets outside 1..8 give 0
		assertEquals(0.0, Vsop.calcLE(t, 9, 2), 0);
	}

	@Test
	public void julianDateInJanuaryAndMoonAgeAtNewMoon() {
		// January and February count as months 13 and 14 of the year before
		assertEquals(2460341.5, new AstroDate(new GregorianCalendar(2024, 1, 1)).jd(), 0);
		// new moon 2024-04-08 18:21 UT; just before it the moon is still in the lunation begun 2024-03-10 09:00 UT
		double newMoon = 2460408.5 + (18 * 60 + 21) * MINUTE;
		assertEquals(29.38, LunarCalc.ageOfMoonInDays(newMoon - 0.01), 0.01);
		assertEquals(0.01, LunarCalc.ageOfMoonInDays(newMoon + 0.01), 0.003);
	}
}
