package com.elsato.AstroLib;

import com.elsato.AstroLib.DarkCal.TimePair;

/**
 * Rise and set times of the sun and moon, and the twilights.
 */
public class RiseSet {
	private static final double STEP = 1.0 / 48.0;

	/**
	 * @param type 0 sunrise/sunset, 1 moonrise/moonset, 2 civil, 3 nautical, 4 astronomical twilight
	 * @param jd The UT Julian date of the start of the day searched (local standard midnight)
	 * @param obs The observer
	 * @return first: rise (or morning twilight start), second: set (or evening twilight end), as days after jd in
	 * [0, 1); NaN when the event does not happen within that day
	 */
	public static TimePair getTimes(int type, double jd, ObsInfo obs) {
		TimePair times = new TimePair(Double.NaN, Double.NaN);
		double prev = altitude(type, jd, obs);
		for (double t = STEP; t <= 1.0 + 1e-9; t += STEP) {
			double cur = altitude(type, jd + t, obs);
			if ((prev < 0) != (cur < 0)) {
				// bisect the crossing to well under a second
				double lo = t - STEP, hi = t;
				for (int i = 0; i < 16; i++) {
					double mid = (lo + hi) / 2;
					if ((altitude(type, jd + mid, obs) < 0) == (prev < 0))
						lo = mid;
					else
						hi = mid;
				}
				if (prev < 0 && Double.isNaN(times.first))
					times.first = Math.min(hi, 1.0 - 1e-9);
				else if (cur < 0 && Double.isNaN(times.second))
					times.second = Math.min(hi, 1.0 - 1e-9);
			}
			prev = cur;
		}
		return times;
	}

	/** Sine of the body's altitude minus the sine of the altitude that marks the event. */
	private static double altitude(int type, double jd, ObsInfo obs) {
		double[] p = type == 1 ? LunarCalc.moon(jd) : AstroOps.sun(jd);
		double h0;
		switch (type) {
			case 1: h0 = 0.7275 * p[2] - 0.5667 * AstroOps.DEG; break; // parallax, semidiameter and refraction
			case 2: h0 = -6.0 * AstroOps.DEG; break;
			case 3: h0 = -12.0 * AstroOps.DEG; break;
			case 4: h0 = -18.0 * AstroOps.DEG; break;
			default: h0 = -0.8333 * AstroOps.DEG; break;
		}
		double lat = obs.latitude.degrees * AstroOps.DEG;
		double ha = AstroOps.siderealTime(jd) + obs.longitude.degrees * AstroOps.DEG - p[0];
		return Math.sin(lat) * Math.sin(p[1]) + Math.cos(lat) * Math.cos(p[1]) * Math.cos(ha) - Math.sin(h0);
	}
}
