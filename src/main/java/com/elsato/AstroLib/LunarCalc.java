package com.elsato.AstroLib;

/**
 * Position and age of the moon.
 */
public class LunarCalc {
	// Periodic terms: multiples of D, M, M', F and the amplitude (degrees for longitude and latitude, km for distance)
	private static final double[][] LON = { { 0, 0, 1, 0, 6.288774 }, { 2, 0, -1, 0, 1.274027 }, { 2, 0, 0, 0, 0.658314 },
		{ 0, 0, 2, 0, 0.213618 }, { 0, 1, 0, 0, -0.185116 }, { 0, 0, 0, 2, -0.114332 }, { 2, 0, -2, 0, 0.058793 },
		{ 2, -1, -1, 0, 0.057066 }, { 2, 0, 1, 0, 0.053322 }, { 2, -1, 0, 0, 0.045758 }, { 0, 1, -1, 0, -0.040923 },
		{ 1, 0, 0, 0, -0.034720 }, { 0, 1, 1, 0, -0.030383 }, { 2, 0, 0, -2, 0.015327 } };
	private static final double[][] LAT = { { 0, 0, 0, 1, 5.128122 }, { 0, 0, 1, 1, 0.280602 }, { 0, 0, 1, -1, 0.277693 },
		{ 2, 0, 0, -1, 0.173237 }, { 2, 0, -1, 1, 0.055413 }, { 2, 0, -1, -1, 0.046271 }, { 2, 0, 0, 1, 0.032573 },
		{ 0, 0, 2, 1, 0.017198 } };
	private static final double[][] DIST = { { 0, 0, 1, 0, -20905.355 }, { 2, 0, -1, 0, -3699.111 }, { 2, 0, 0, 0, -2955.968 },
		{ 0, 0, 2, 0, -569.925 }, { 0, 1, 0, 0, 48.888 } };

	/**
	 * @param jd A Julian date
	 * @return Days since the last new moon, 0 up to about 29.53
	 */
	public static double ageOfMoonInDays(double jd) {
		return jd - Lunar.phaseJd(Lunar.lunation(jd));
	}

	/**
	 * Geocentric place of the moon from the main periodic terms (about 0.05 degree).
	 * @return {right ascension, declination, horizontal parallax} in radians
	 */
	static double[] moon(double jd) {
		double t = AstroOps.centuries(jd);
		double[] arg = { 297.8501921 + 445267.1114034 * t, 357.5291092 + 35999.0502909 * t, 134.9633964 + 477198.8675055 * t,
			93.2720950 + 483202.0175233 * t };
		double lon = 218.3164477 + 481267.88123421 * t + sum(LON, arg, false);
		double lat = sum(LAT, arg, false);
		double dist = 385000.56 + sum(DIST, arg, true);
		double[] eq = AstroOps.toEquatorial(lon * AstroOps.DEG, lat * AstroOps.DEG, jd);
		return new double[] { eq[0], eq[1], Math.asin(6378.14 / dist) };
	}

	private static double sum(double[][] terms, double[] arg, boolean cos) {
		double s = 0.0;
		for (double[] r : terms) {
			double a = (r[0] * arg[0] + r[1] * arg[1] + r[2] * arg[2] + r[3] * arg[3]) * AstroOps.DEG;
			s += r[4] * (cos ? Math.cos(a) : Math.sin(a));
		}
		return s;
	}
}
