package com.elsato.AstroLib;

import com.elsato.AstroLib.Vsop.Vsop;

/**
 * Angle, time and coordinate helpers shared by the sun and moon calculations.
 */
public class AstroOps {
	static final double DEG = Math.PI / 180.0;

	/**
	 * @return The angle wrapped into [0, 2 pi).
	 */
	public static double normalizeRadians(double a) {
		a %= 2.0 * Math.PI;
		return a < 0.0 ? a + 2.0 * Math.PI : a;
	}

	/** Julian centuries since J2000.0. */
	static double centuries(double jd) {
		return (jd - 2451545.0) / 36525.0;
	}

	/** Greenwich mean sidereal time in radians at a UT Julian date. */
	static double siderealTime(double jd) {
		double t = centuries(jd);
		return normalizeRadians((280.46061837 + 360.98564736629 * (jd - 2451545.0) + 0.000387933 * t * t) * DEG);
	}

	/** Ecliptic longitude and latitude of date (radians) to {right ascension, declination}. */
	static double[] toEquatorial(double lon, double lat, double jd) {
		double eps = (23.439291 - 0.0130042 * centuries(jd)) * DEG;
		double ra = Math.atan2(Math.sin(lon) * Math.cos(eps) - Math.tan(lat) * Math.sin(eps), Math.cos(lon));
		double dec = Math.asin(Math.sin(lat) * Math.cos(eps) + Math.cos(lat) * Math.sin(eps) * Math.sin(lon));
		return new double[] { ra, dec };
	}

	/**
	 * Apparent place of the sun, from the Earth's VSOP87 position.
	 * @return {right ascension, declination} in radians
	 */
	static double[] sun(double jd) {
		double t = centuries(jd);
		LocationElements earth = new LocationElements();
		Vsop.calcAllLEs(earth, t, 3);
		// geocentric = heliocentric + 180 degrees, then precession from J2000 to the date and aberration
		double lon = earth.longitude + Math.PI + (1.396971 * t - 20.4898 / 3600.0 / earth.radius) * DEG;
		return toEquatorial(lon, -earth.latitude, jd);
	}
}
